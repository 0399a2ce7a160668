package com.zenretec.amazingfastbrowsing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowJobService;

/**
 * The phone's part, for the start and the tests: a job's notification is posted and ends with
 * the job as its end policy says (Phone ends it), and stopSelfResult stops a started service only
 * for its newest start, as on Android.
 */
@Implements(JobService.class)
public class ShadowPhoneJobService extends ShadowJobService {
    /** The start id of the newest start (Phone sets it), the job's notification and its end policy. */
    int newestStart, notificationId;
    boolean removeNotification;
    @RealObject private JobService service;

    @Implementation
    @Override
    protected void setNotification(JobParameters params, int id, Notification notification, int endPolicy) {
        notificationId = id;
        removeNotification = endPolicy == JobService.JOB_END_NOTIFICATION_POLICY_REMOVE;
        service.getSystemService(NotificationManager.class).notify(id, notification);
    }

    /** What Android does with the job's notification when the job ends. */
    void jobEnded() {
        if (removeNotification) service.getSystemService(NotificationManager.class).cancel(notificationId);
    }

    @Implementation
    @Override
    protected boolean stopSelfResult(int startId) {
        return startId == newestStart && super.stopSelfResult(startId);
    }
}
