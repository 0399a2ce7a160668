/*
 * Runs a one-at-a-time queue of downloads kept in SegmentedDownloadStore: on API 34 and later
 * inside a user-initiated JobScheduler job, on older versions as a foreground service started by
 * intents. The static entry points either hand work to the live instance's single command thread
 * or edit the store directly when no instance is live. On the command thread, dispatch picks a
 * finished job to publish or a pending job to transfer. execute then runs the transfer on the
 * transfer thread and hands the outcome to finish, which saves it and settles the run so dispatch
 * can pick the next job. idle ends the job or stops the service only when no command, run or newer
 * start is outstanding.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.zenretec.amazingfastbrowsing.backup.BackupClient;
import com.zenretec.amazingfastbrowsing.download.SegmentedDownloader;
import com.zenretec.amazingfastbrowsing.net.ConnectionRoute;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public final class SegmentedDownloadService extends JobService {
    /**
     * Every schedule and getPendingJob call uses this one job id, so JobScheduler holds at most
     * one transfer job for the app, and scheduling again with it replaces the pending one.
     */
    static final int TRANSFER_JOB_ID = 12025;

    /**
     * Notification channel id, created in onCreate and used for every notification this service
     * builds.
     */
    private static final String CHANNEL = "file-downloads";
    /**
     * Intent action for older versions: the service creates the store record from the intent
     * extras on its command thread.
     */
    private static final String ENQUEUE = "enqueue";
    private static final String RESUME = "resume";
    /**
     * Also set on the broadcast behind the notification's "Pause all" button.
     */
    private static final String PAUSE_ALL = "pause-all";
    /**
     * One id is shared by the foreground notification, the job notification and progress updates,
     * so each update replaces the one before it.
     */
    private static final int NOTIFICATION_ID = 12;
    /**
     * The instance that owns the queue. It is set under the class lock in onCreate or in the
     * delayed retry of onStartCommand, and cleared in releaseOwnership. Static methods copy it
     * into a local once, because it can change between reads.
     */
    private static volatile SegmentedDownloadService live;

    /**
     * Holds the state of one transfer or publication and serves as the Control that the downloader
     * and backup client poll. Its monitor guards the job record against the transfer thread's
     * listener and the command thread's pause, cancel and finish steps.
     */
    private final class Run implements SegmentedDownloader.Control {
        /**
         * Mutable record shared by the transfer thread and the command thread; writes happen under
         * this Run's monitor.
         */
        final SegmentedDownloadStore.Job job;
        /**
         * A partial wake lock keeps the CPU running while the screen is off; check renews it and
         * the stop paths release it.
         */
        private final PowerManager.WakeLock wakeLock;
        /**
         * elapsedRealtime of the last acquire, used by check to renew every 30 seconds.
         */
        private long wakeRenewed;
        /**
         * stopped makes the next check throw; cancelled makes finish delete the job;
         * persistenceFailed marks a progress save that failed; systemInterrupted makes finish
         * requeue the job as pending rather than paused. These are volatile because the transfer
         * thread reads them while the command and main threads set them.
         */
        volatile boolean stopped, cancelled, persistenceFailed, systemInterrupted;
        /**
         * nanoTime of the last progress save by the listener, which limits saves to one every half
         * second.
         */
        long lastSave;
        /**
         * Whether the last reported phase began with "Waiting", so a diagnostic is recorded only
         * when the state flips.
         */
        boolean waiting;

        Run(SegmentedDownloadStore.Job job) {
            this.job = job;
            wakeLock = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "AmazingFastBrowsing:download");
            // Without reference counting, the repeated acquires in check do not stack, and one
            // release frees the lock whatever the number of acquires.
            wakeLock.setReferenceCounted(false);
        }

        /**
         * Aborts the transfer by throwing InterruptedIOException when the run is stopped, the
         * service is ending or the thread is interrupted. Otherwise it renews a 120 s wake-lock
         * timeout, at most once every 30 s. For example, a check at 0 s holds the lock until 120
         * s, and a check at 31 s extends it to 151 s. The lock therefore lapses on its own if
         * checks stop for two minutes.
         */
        @Override public synchronized void check() throws IOException {
            if (stopped || ending || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Download paused.");
            }
            long now = SystemClock.elapsedRealtime();
            // Also reacquires when the timeout has already let the lock lapse, even if fewer than
            // 30 s have passed.
            if (!wakeLock.isHeld() || now - wakeRenewed >= 30_000L) {
                wakeLock.acquire(120_000L);
                wakeRenewed = now;
            }
        }

        /**
         * Synchronized with check, so a release cannot interleave with a renewal. Because check
         * tests stopped before it reacquires, a released lock on a stopped run stays released.
         */
        synchronized void releaseWakeLock() {
            if (wakeLock.isHeld()) wakeLock.release();
        }

        /**
         * Bandwidth gate: waits on the shared limiter for the given byte count and passes check,
         * so a wait for bandwidth aborts as soon as the run is stopped.
         */
        @Override public void acquire(int bytes) throws IOException {
            limiter.acquire(bytes, this::check);
        }
    }

    /**
     * A single thread serializes every queue change: dispatch, finish, settled, pause, cancel and
     * removal. The store, active and publicationAttempted are touched in order from here.
     */
    private final ExecutorService commands = Executors.newSingleThreadExecutor();
    /**
     * Runs transfers and publications off the command thread. It is single-threaded, and active
     * blocks dispatch, so only one runs at a time.
     */
    private final ExecutorService transfers = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler for idle checks, toasts and the delayed ownership retry in
     * onStartCommand.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Counts start tasks submitted but not yet done. It is incremented before submit, so idle
     * cannot stop the service in the gap before the task runs.
     */
    private final AtomicInteger incoming = new AtomicInteger();
    private SegmentedDownloadStore store;
    private DownloadBandwidth.Limiter limiter;
    /**
     * Non-null from the moment dispatch starts a transfer or publication until settled. While it
     * is set, dispatch starts nothing new.
     */
    private volatile Run active;
    /**
     * True only for the instance that set live; only the owner processes start commands and job
     * starts.
     */
    private boolean owner;
    /**
     * Set once a job has started this instance. From then on, idle ends the job instead of
     * stopping the service, and dispatch waits while no job is running.
     */
    private volatile boolean schedulerOwned;
    /**
     * ending is set by shutdown and onDestroy and blocks all new work. retryJob is passed to
     * jobFinished, so a failed job start asks JobScheduler to run the job again.
     */
    private volatile boolean ending, retryJob;
    /**
     * Parameters of the running job; null before a start, after onStopJob, or once idle has
     * finished the job.
     */
    private volatile JobParameters jobParameters;
    /**
     * Bumped by each start, job start, job stop and schedule hand-off. An idle check stops nothing
     * unless the value it captured is still current, so a stop check posted before new work
     * arrived is dropped.
     */
    private volatile long commandEpoch;
    /**
     * Held only by the owner while it runs; closed in onStopJob and onDestroy.
     */
    private ConnectionNetworks.Lease networkLease;
    /**
     * Error text that finish writes on runs paused because the service is ending; shutdown
     * replaces it before setting ending.
     */
    private volatile String stopReason = "The app stopped. Tap Resume to continue.";
    /**
     * Ids that dispatch has already tried to publish during this job, so a completed job that
     * still reports unpublished is not retried in a loop. The set is cleared at each job start.
     */
    private final Set<Long> publicationAttempted = new HashSet<>();
    /**
     * The newest startId, so stopSelfResult in idle stops nothing if a later start arrived.
     */
    private int latestStart;

    static long enqueue(Context ctx, String rawUrl, String userAgent,
                        String filename, String mime) {
        // Enqueues without a backup copy.
        return enqueue(ctx, rawUrl, userAgent, filename, mime, false);
    }

    static long enqueue(Context ctx, String rawUrl, String userAgent,
                        String filename, String mime, boolean backup) {
        // Rejects new work while a previous instance is still ending.
        requireAvailable();
        String url = BrowserPolicy.httpUrl(rawUrl);
        // The URL is normalized by BrowserPolicy.httpUrl, and any result without an https scheme
        // is refused.
        if (!url.startsWith("https://")) {
            throw new IllegalArgumentException(
                    "Downloads require a public HTTPS link.");
        }
        // Masks the UUID's low 64 bits to a non-negative value and negates it, so ids run from
        // -Long.MAX_VALUE to 0. For example, bits ending in 0x05 with the sign bit set give -5.
        // Long.MIN_VALUE can never appear, and 0 is mapped to -1 below. resume and removeInactive
        // treat only this negative range as ids of this service.
        long id = -(UUID.randomUUID().getLeastSignificantBits()
                & Long.MAX_VALUE);
        if (id == 0) id = -1;
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                // The record is saved before scheduling, so the job finds it when dispatch lists
                // the store.
                new SegmentedDownloadStore(ctx).create(id, url, userAgent,
                        filename, mime, backup);
                schedule(ctx, false);
            } catch (IOException store) {
                throw new IllegalStateException(
                        "Download could not be saved.", store);
            }
        } else {
            // Older versions send every field in the intent. onStartCommand creates the record on
            // the command thread, and the filename is passed through safeFilename here.
            ctx.startForegroundService(new Intent(ctx,
                    SegmentedDownloadService.class).setAction(ENQUEUE)
                    .putExtra("id", id).putExtra("url", url)
                    .putExtra("agent", userAgent)
                    .putExtra("filename", BrowserPolicy.safeFilename(filename))
                    .putExtra("mime", mime).putExtra("backup", backup));
        }
        return id;
    }

    /**
     * Requeues a paused, failed or interrupted download. It is refused while the running copy of
     * the same id is stopped but not yet finished, because finish still has to save that run's
     * outcome over the record.
     */
    static void resume(Context ctx, long id) {
        requireAvailable();
        SegmentedDownloadService current = live;
        if (current != null && current.active != null
                && current.active.job.id == id && current.active.stopped) {
            throw new IllegalStateException(
                    "The download is still pausing. Try Resume again shortly.");
        }
        // Non-negative ids and Long.MIN_VALUE fall outside the range enqueue creates.
        if (id >= 0 || id == Long.MIN_VALUE) {
            throw new IllegalArgumentException("This download is managed by Android.");
        }
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                SegmentedDownloadStore store = new SegmentedDownloadStore(ctx);
                SegmentedDownloadStore.Job job = store.get(id);
                // A missing or already successful job needs nothing.
                if (job == null || job.successful()) return;
                // Only a job that is not already active is reset to pending, which clears its
                // error and finish time. An active job keeps its record and is only scheduled.
                if (!job.active()) {
                    job.status = DownloadManager.STATUS_PENDING;
                    job.phase = "Queued";
                    job.error = "";
                    job.finished = 0;
                    store.update(job);
                }
                schedule(ctx, false);
            } catch (IOException io) {
                throw new IllegalStateException("Download could not be saved.", io);
            }
        } else {
            ctx.startForegroundService(new Intent(ctx,
                    SegmentedDownloadService.class).setAction(RESUME)
                    .putExtra("id", id));
        }
    }

    /**
     * Starts queue processing on API 34 and later. It is synchronized on the class, the same lock
     * that guards changes to live. When a live instance is inside a running job, it submits
     * dispatch to that instance instead of scheduling. With onlyMissing, or with no live instance,
     * an already pending job is left in place. Otherwise it schedules a persisted, user-initiated
     * job that needs any network and backs off exponentially from 10 s.
     */
    private static synchronized void schedule(Context ctx, boolean onlyMissing) {
        SegmentedDownloadService current = live;
        JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
        if (onlyMissing && scheduler.getPendingJob(TRANSFER_JOB_ID) != null) return;
        if (current != null && !current.ending && current.jobParameters != null) {
            // Bumping the epoch voids any idle check already posted, so the job is not finished
            // before the submitted dispatch runs.
            current.commandEpoch++;
            current.submit(() -> {
                try {
                    current.dispatch();
                } catch (IOException io) {
                    current.notifyStatus("Download storage is unavailable.", -1, -1);
                }
            });
            return;
        }
        // With a live instance that is ending or has no job, execution falls through and schedules
        // even if a job is pending.
        if (current == null && scheduler.getPendingJob(TRANSFER_JOB_ID) != null) return;
        JobInfo info = new JobInfo.Builder(TRANSFER_JOB_ID,
                new ComponentName(ctx, SegmentedDownloadService.class))
                .setUserInitiated(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(10_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        // Any result other than success surfaces to the caller as an error it can show.
        if (scheduler.schedule(info) != JobScheduler.RESULT_SUCCESS) {
            throw new IllegalStateException(
                    "Android could not schedule this download. Open Downloads and tap Resume.");
        }
    }

    /**
     * Restarts work for unfinished downloads: API 34 and later schedule the
     * transfer job, older versions start the foreground service.
     */
    static void recoverPending(Context ctx) {
        try {
            // Returns early when no stored job is active, so neither a job nor the service is
            // started for nothing.
            if (new SegmentedDownloadStore(ctx).list().stream()
                    .noneMatch(SegmentedDownloadStore.Job::active)) {
                return;
            }
            if (Build.VERSION.SDK_INT >= 34) {
                // onlyMissing keeps a job that is already pending instead of replacing it.
                schedule(ctx, true);
            } else if (live == null) {
                ctx.startForegroundService(new Intent(ctx,
                        SegmentedDownloadService.class).setAction("recover"));
            }
        } catch (IOException | RuntimeException unavailable) {
            DownloadDiagnostics.record(ctx, 0, "schedule-unavailable", unavailable);
        }
    }

    /**
     * With a live instance, returns true as soon as the pause is queued, before the command thread
     * knows whether the id exists. Without one, it pauses an active job directly in the store.
     */
    static boolean pause(Context ctx, long id) {
        SegmentedDownloadService current = live;
        if (current != null) {
            current.submit(() -> current.change(id, false));
            return true;
        }
        try {
            SegmentedDownloadStore store = new SegmentedDownloadStore(ctx);
            SegmentedDownloadStore.Job job = store.get(id);
            if (job != null && job.active()) {
                job.status = DownloadManager.STATUS_PAUSED;
                job.phase = "Paused";
                job.error = "Tap Resume to continue.";
                store.update(job);
                return true;
            }
        } catch (IOException ignored) {
            // Nothing to pause when storage is unreadable.
        }
        return false;
    }

    /**
     * Same split as pause. Offline, the backup deletion is queued before the record is removed, so
     * the backup reference survives in the deletion queue, and the retry comes after the removal.
     */
    static boolean cancel(Context ctx, long id) {
        SegmentedDownloadService current = live;
        if (current != null) {
            current.submit(() -> current.change(id, true));
            return true;
        }
        try {
            SegmentedDownloadStore store = new SegmentedDownloadStore(ctx);
            SegmentedDownloadStore.Job job = store.get(id);
            if (job != null && !job.successful()) {
                BackupDeletes.enqueue(ctx, job.backup, false, id);
                store.remove(id);
                BackupDeletes.retry(ctx);
                return true;
            }
        } catch (IOException ignored) {
            // Reported as not cancelled.
        }
        return false;
    }

    /** Result of a bulk removal request. */
    static final class RemovalResult {
        /**
         * Jobs whose records were deleted immediately.
         */
        final int removed;
        /**
         * Running jobs marked for cancellation; finish deletes them once their transfer stops.
         */
        final int removalRequested;
        /**
         * Ids that were not removable: outside this service's range, missing, already successful,
         * or found after ownership changed.
         */
        final int skipped;
        /**
         * Empty when nothing failed; otherwise the first failure message.
         */
        final String error;

        RemovalResult(int removed, int removalRequested, int skipped,
                      String error) {
            this.removed = removed;
            this.removalRequested = removalRequested;
            this.skipped = skipped;
            this.error = error;
        }
    }

    /**
     * Removes the requested unfinished downloads. While the service runs, the
     * removal happens on its command thread and is awaited up to the timeout;
     * the active download is stopped and marked for cancellation.
     */
    static RemovalResult removeUnfinished(Context ctx, Set<Long> ids) {
        return removeUnfinished(ctx, ids, 10_000L);
    }

    static RemovalResult removeUnfinished(Context ctx, Set<Long> ids,
                                          long timeoutMillis) {
        // The copy decouples the work from later changes by the caller. An empty set returns at
        // once, with nothing submitted.
        Set<Long> snapshot = Set.copyOf(ids);
        if (snapshot.isEmpty()) return new RemovalResult(0, 0, 0, "");
        Future<RemovalResult> future;
        // Under the class lock, live cannot be cleared between the read and the submit. A command
        // executor that is already shut down rejects the task, which is reported as stopping.
        synchronized (SegmentedDownloadService.class) {
            SegmentedDownloadService current = live;
            if (current == null) {
                // With no service live, the removal runs on the caller's thread against a fresh
                // store.
                RemovalResult result = removeInactive(ctx,
                        new SegmentedDownloadStore(ctx), snapshot, null);
                BackupDeletes.retry(ctx);
                return result;
            }
            try {
                future = current.commands.submit(
                        () -> current.removeUnfinishedNow(snapshot));
            } catch (RejectedExecutionException stopping) {
                return new RemovalResult(0, 0, 0,
                        "Downloads are stopping. Refresh History before trying again.");
            }
        }
        try {
            // The caller blocks for at most timeoutMillis. On timeout the task stays queued and
            // may still remove jobs, so the result reports zero counts and asks for a refresh.
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ignored) {
            return new RemovalResult(0, 0, 0,
                    "Removal is still being checked. Refresh History to see the result.");
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag, so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            return new RemovalResult(0, 0, 0,
                    "Removal was requested. Refresh History to check the result.");
        } catch (ExecutionException failed) {
            return new RemovalResult(0, 0, 0,
                    "Some downloads could not be removed. Refresh History and try again.");
        }
    }

    /**
     * Runs on the command thread. If this instance no longer owns the queue, every id is counted
     * as skipped.
     */
    private RemovalResult removeUnfinishedNow(Set<Long> ids) {
        if (live != this) {
            return new RemovalResult(0, 0, ids.size(),
                    "Downloads changed. Refresh History before trying again.");
        }
        Run running = active;
        // Passing the running id makes removeInactive skip it, so the active record is never
        // deleted under the transfer thread.
        RemovalResult inactive = removeInactive(this, store, ids,
                running == null ? null : running.job.id);
        int removed = inactive.removed;
        int requested = 0;
        int skipped = inactive.skipped;
        String error = inactive.error;
        // An unfinished running job is not deleted here. It is stopped and marked cancelled, and
        // finish calls removeStoppedJob after the transfer thread has let go of it.
        if (running != null && ids.contains(running.job.id)) {
            try {
                SegmentedDownloadStore.Job job = store.get(running.job.id);
                if (job != null && !job.successful()) {
                    // Holding the run's monitor keeps the listener and finish from writing the
                    // record between these steps.
                    synchronized (running) {
                        running.stopped = true;
                        running.cancelled = true;
                        running.releaseWakeLock();
                        running.job.status = DownloadManager.STATUS_PAUSED;
                        running.job.phase = "Cancelling";
                        running.job.error = "Removing downloaded parts…";
                        store.update(running.job);
                    }
                    requested++;
                } else {
                    skipped++;
                }
            } catch (IOException | RuntimeException cannotSave) {
                error = removalError(error);
            }
        }
        // Retry queued backup deletions.
        BackupDeletes.retry(this);
        // Dispatch runs only when no error occurred, so the next pending job starts only after a
        // fully successful removal.
        if (error.isEmpty()) {
            try {
                dispatch();
            } catch (IOException | RuntimeException dispatchFailed) {
                error = removalError(error);
            }
        }
        return new RemovalResult(removed, requested, skipped, error);
    }

    /**
     * Deletes each unfinished stored job in ids except activeId. Ids outside the negative range,
     * missing jobs and successful jobs count as skipped; the active id counts as neither. A
     * failure keeps the loop going and keeps only the first message. For example, ids {-5, 7,
     * activeId} with -5 unfinished give removed 1 and skipped 1.
     */
    private static RemovalResult removeInactive(Context ctx,
                                                SegmentedDownloadStore store,
                                                Set<Long> ids, Long activeId) {
        int removed = 0;
        int skipped = 0;
        String error = "";
        for (long id : ids) {
            if (activeId != null && id == activeId) continue;
            if (id < 0 && id != Long.MIN_VALUE) {
                try {
                    SegmentedDownloadStore.Job job = store.get(id);
                    if (job != null && !job.successful()) {
                        removeStoppedJob(ctx, store, job);
                        removed++;
                        continue;
                    }
                } catch (IOException | RuntimeException cannotProject) {
                    error = removalError(error);
                    continue;
                }
            }
            skipped++;
        }
        return new RemovalResult(removed, 0, skipped, error);
    }

    /**
     * Saves a "Cancelling" state before queueing the backup deletion and removing the record. If a
     * later step throws, the stored job still shows the pending removal and can be cleared again.
     * Callers count a removal only when this returns without an exception.
     */
    private static void removeStoppedJob(Context ctx,
                                         SegmentedDownloadStore store,
                                         SegmentedDownloadStore.Job job)
            throws IOException {
        job.status = DownloadManager.STATUS_PAUSED;
        job.phase = "Cancelling";
        job.error = "Removal pending. Clear unfinished history again to retry.";
        store.update(job);
        BackupDeletes.enqueue(ctx, job.backup, false, job.id);
        if (job.backup != null) {
            store.update(job);
        }
        store.remove(job.id);
    }

    /**
     * Keeps the first error message and supplies the generic one only when none has been set yet.
     */
    private static String removalError(String current) {
        return current.isEmpty()
                ? "Some downloads could not be removed. Backup deletion may be pending; refresh History and try again."
                : current;
    }

    /**
     * Same split as cancel: with a live instance, the request is queued and reported as accepted.
     * Offline, the deletion is queued and an active job is paused, so it does not resume from the
     * backup.
     */
    static boolean deleteBackup(Context ctx, long id) {
        SegmentedDownloadService current = live;
        if (current != null) {
            current.submit(() -> current.deleteBackupNow(id));
            return true;
        }
        try {
            SegmentedDownloadStore store = new SegmentedDownloadStore(ctx);
            SegmentedDownloadStore.Job job = store.get(id);
            // Only a job with a known backup can have it deleted.
            if (job != null && job.backup != null) {
                BackupDeletes.enqueue(ctx, job.backup, false, id);
                if (job.active()) {
                    job.status = DownloadManager.STATUS_PAUSED;
                    job.phase = "Paused";
                    job.error = "The backup is being deleted.";
                }
                store.update(job);
                BackupDeletes.retry(ctx);
                return true;
            }
        } catch (IOException ignored) {
            // Reported as not deleted.
        }
        return false;
    }

    /**
     * On the command thread, a running job with this backup is stopped as a user pause. Clearing
     * systemInterrupted makes finish record it as paused rather than pending. No retry is called
     * here, because settled retries deletions after finish.
     */
    private void deleteBackupNow(long id) {
        try {
            Run running = active;
            if (running != null && running.job.id == id) {
                synchronized (running) {
                    // The deletion is queued before the record is saved, under the run's monitor,
                    // so the listener cannot save over the paused state.
                    BackupDeletes.enqueue(this, running.job.backup, false, id);
                    running.systemInterrupted = false;
                    running.stopped = true;
                    running.job.status = DownloadManager.STATUS_PAUSED;
                    running.job.phase = "Paused";
                    running.job.error = "The backup is being deleted.";
                    store.update(running.job);
                }
                return;
            }
            SegmentedDownloadStore.Job job = store.get(id);
            if (job != null && job.backup != null) {
                BackupDeletes.enqueue(this, job.backup, false, id);
                // Only a job that was active changes status; the record is saved either way.
                if (job.active()) {
                    job.status = DownloadManager.STATUS_PAUSED;
                    job.phase = "Paused";
                    job.error = "The backup is being deleted.";
                }
                store.update(job);
                BackupDeletes.retry(this);
            }
        } catch (IOException cannotSave) {
            notifyStatus("Backup deletion could not be saved. Try again.", -1, -1);
        }
    }

    /**
     * With a live instance, the pause runs on its command thread. Otherwise a one-off thread keeps
     * store I/O off the caller, and shutdown lets that single task finish before the thread exits.
     */
    static void pauseAll(Context ctx) {
        SegmentedDownloadService current = live;
        if (current != null) {
            current.submit(() -> current.pauseEveryJob(
                    "Paused by you. Tap Resume to continue."));
            return;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                new SegmentedDownloadStore(ctx).pauseAll(
                        "Paused by you. Tap Resume to continue.");
            } catch (IOException ignored) {}
        });
        executor.shutdown();
    }

    /**
     * Fails only while a live instance is ending. With no instance live, new work is allowed.
     */
    private static void requireAvailable() {
        SegmentedDownloadService current = live;
        if (current != null && current.ending) {
            throw new IllegalStateException(
                    "The previous transfer is stopping. Try again shortly.");
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        NetworkAdvisor.get(this);
        store = new SegmentedDownloadStore(this);
        limiter = new DownloadBandwidth.Limiter(this);
        synchronized (SegmentedDownloadService.class) {
            // The first instance becomes owner. A second one created while a previous instance has
            // not yet released live stays a non-owner and retries from onStartCommand.
            owner = live == null;
            if (owner) live = this;
        }
        if (owner) {
            // Only the owner holds a network lease.
            networkLease = ConnectionNetworks.get(this).retain();
        }
        // Retry backup deletions left over from earlier runs.
        BackupDeletes.retry(this);
        // Low importance: the progress notification appears without sound.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "File downloads",
                        NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Entry point for older versions and for recovery starts. It records the startId and bumps the
     * epoch, so pending idle checks are void. It moves to the foreground before anything else,
     * because a service started with startForegroundService must call startForeground promptly.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        latestStart = startId;
        commandEpoch++;
        try {
            Notification status = notification("Preparing download…", -1, -1);
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, status,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, status);
            }
        } catch (RuntimeException startDenied) {
            shutdown("Android could not start the transfer. Open the app to resume.");
            return START_NOT_STICKY;
        }
        // A non-owner retries every 250 ms until live becomes free, then takes ownership and
        // replays this start. Each retry calls startForeground again, and the loop ends once
        // ending is set.
        if (!owner) {
            main.postDelayed(() -> {
                if (ending) return;
                synchronized (SegmentedDownloadService.class) {
                    if (live == null) {
                        owner = true;
                        live = this;
                        networkLease = ConnectionNetworks.get(this).retain();
                    }
                }
                onStartCommand(intent, flags, startId);
            }, 250);
            return START_STICKY;
        }
        if (ending) return START_NOT_STICKY;
        // A null intent means Android restarted the sticky service, which is handled as recovery.
        String action = intent == null ? "recover" : intent.getAction();
        incoming.incrementAndGet();
        submit(() -> {
            try {
                if (ending) return;
                if (ENQUEUE.equals(action)) {
                    // The record is created with the id generated in enqueue; a missing extra
                    // defaults to 0.
                    store.create(intent.getLongExtra("id", 0),
                            intent.getStringExtra("url"),
                            intent.getStringExtra("agent"),
                            intent.getStringExtra("filename"),
                            intent.getStringExtra("mime"),
                            intent.getBooleanExtra("backup", false));
                } else if (RESUME.equals(action)) {
                    SegmentedDownloadStore.Job job = store.get(
                            intent.getLongExtra("id", 0));
                    // Requeues only an unfinished job whose status is not already active and which
                    // is not the run in progress.
                    if (job != null && !job.successful() && !job.active()
                            && (active == null || active.job.id != job.id)) {
                        job.status = DownloadManager.STATUS_PENDING;
                        job.phase = "Queued";
                        job.error = "";
                        job.finished = 0;
                        store.update(job);
                    }
                } else if (PAUSE_ALL.equals(action)) {
                    pauseEveryJob("Paused by you. Tap Resume to continue.");
                }
                if ("recover".equals(action)) {
                    // On recovery, jobs left active by an interrupted run are requeued in the
                    // store before dispatch.
                    store.requeueActive("Continuing after interruption.");
                }
                dispatch();
            } catch (IOException | RuntimeException saveFailed) {
                // Any save or start failure is shown both in the notification and as a toast on
                // the main thread, with the message cut to 140 characters by safeText.
                String message = "Could not start download. "
                        + BrowserPolicy.safeText(saveFailed.getMessage(), 140);
                notifyStatus(message, -1, -1);
                main.post(() -> Toast.makeText(getApplicationContext(),
                        message, Toast.LENGTH_LONG).show());
            } finally {
                // The count is decremented before idle, so idle can see the service as quiet once
                // this was the last command.
                incoming.decrementAndGet();
                idle();
            }
        });
        return START_STICKY;
    }

    /**
     * Called by JobScheduler on API 34 and later. Returning true keeps the job open until idle
     * calls jobFinished.
     */
    @Override public boolean onStartJob(JobParameters params) {
        schedulerOwned = true;
        jobParameters = params;
        retryJob = false;
        commandEpoch++;
        // The owner starts work. A non-owner, or an instance that is ending, ends the job below
        // and asks Android to reschedule it.
        if (owner && !ending) {
            if (networkLease == null) {
                networkLease = ConnectionNetworks.get(this).retain();
            }
            // User-initiated jobs must post a notification; the REMOVE policy clears it when the
            // job ends.
            setNotification(params, NOTIFICATION_ID,
                    notification("Continuing downloads…", -1, -1),
                    JobService.JOB_END_NOTIFICATION_POLICY_REMOVE);
            DownloadDiagnostics.record(this, 0, "job-start", null);
            incoming.incrementAndGet();
            submit(() -> {
                try {
                    // Each job start gives every completed but unpublished download one new
                    // publication attempt.
                    publicationAttempted.clear();
                    // The active jobs are requeued only when no run is in progress, because a
                    // running run's record is still its own.
                    if (active == null) {
                        store.requeueActive("Continuing automatically.");
                    }
                    dispatch();
                } catch (IOException | RuntimeException io) {
                    // A failed start sets retryJob, so idle ends the job with a request to run it
                    // again.
                    retryJob = true;
                    DownloadDiagnostics.record(this, 0, "job-start-error", io);
                } finally {
                    incoming.decrementAndGet();
                    idle();
                }
            });
            return true;
        }
        // This instance does not own the queue; finish the job and ask Android
        // to reschedule it.
        main.post(() -> jobFinished(params, true));
        // Clearing the parameters keeps this instance's idle from finishing the same job a second
        // time.
        jobParameters = null;
        return true;
    }

    /**
     * Android is stopping the job. A stop for any other job id is ignored. Returning true asks
     * Android to reschedule; that happens only for stops not made by the user.
     */
    @Override public boolean onStopJob(JobParameters params) {
        JobParameters current = jobParameters;
        if (current == null || current.getJobId() != params.getJobId()) {
            return false;
        }
        jobParameters = null;
        // Invalidate idle checks that were posted before the stop.
        commandEpoch++;
        boolean userRequested =
                params.getStopReason() == JobParameters.STOP_REASON_USER;
        DownloadDiagnostics.record(this, 0,
                "android-stop-" + params.getStopReason(), null);
        Run running = active;
        if (running != null) {
            synchronized (running) {
                // A transfer that was already stopped keeps its state; otherwise
                // it resumes automatically unless the user stopped the job.
                if (!running.stopped) running.systemInterrupted = !userRequested;
                running.stopped = true;
                running.releaseWakeLock();
            }
        }
        // Release the network hold right away.
        if (networkLease != null) {
            networkLease.close();
            networkLease = null;
        }
        boolean shouldPause = userRequested;
        // The run's stop flags are set at once above, but the store change waits its turn on the
        // command thread after any queued commands.
        submit(() -> {
            try {
                if (shouldPause) {
                    pauseEveryJob("Paused by you. Tap Resume to continue.");
                } else {
                    store.requeueActive(
                            "Android will continue this download automatically.");
                }
            } catch (IOException checkpointFailed) {
                DownloadDiagnostics.record(this, 0, "checkpoint-error", checkpointFailed);
            }
        });
        return !shouldPause;
    }

    /**
     * Starts at most one piece of work, on the command thread. It returns when the service is
     * ending, a run is in progress, another instance owns the queue, or a scheduler-run instance
     * has no job. Completed but unpublished jobs come first. Then the first pending job in list
     * order is saved as running and handed to the transfer thread. With neither, it checks for
     * idle.
     */
    private void dispatch() throws IOException {
        if (ending || active != null || live != this
                || (schedulerOwned && jobParameters == null)) return;
        for (SegmentedDownloadStore.Job job : store.list()) {
            if (job.successful()
                    && !publicationAttempted.contains(job.id)
                    && !DownloadLibrary.isPublished(this, job.id)) {
                // A Run is created for a publication too, so active blocks other work until
                // publish settles it.
                active = new Run(job);
                publish(active);
                return;
            }
        }
        for (SegmentedDownloadStore.Job job : store.list()) {
            // Only pending jobs start; paused and failed jobs wait for resume.
            if (job.status == DownloadManager.STATUS_PENDING) {
                job.status = DownloadManager.STATUS_RUNNING;
                job.phase = "Checking server";
                job.error = "";
                store.update(job);
                DownloadDiagnostics.record(this, job.id, "download-start", null);
                Run run = new Run(job);
                active = run;
                transfers.execute(() -> execute(run));
                return;
            }
        }
        idle();
    }

    /**
     * Runs on the transfer thread until the download returns or throws. A server back-off does not
     * end the run: the loop waits until the retry time and tries again. Any other IOException or
     * RuntimeException, including the InterruptedIOException thrown by check after a pause,
     * becomes the failure. Either way, the outcome goes back to the command thread through finish.
     */
    private void execute(Run run) {
        SegmentedDownloader.Result result = null;
        Exception failure = null;
        try {
            // Called by the downloader on the transfer thread, and also directly to report waiting
            // phases. It copies progress into the job under the run's monitor.
            SegmentedDownloader.Listener listener = (bytes, total, connections, phase) -> {
                synchronized (run) {
                    // Every waiting phase reported by this method starts with "Waiting", so
                    // entering and leaving a wait each log one diagnostic.
                    boolean waitingForPath = phase.startsWith("Waiting");
                    if (waitingForPath != run.waiting) {
                        DownloadDiagnostics.record(this, run.job.id,
                                waitingForPath ? "connection-wait"
                                        : "connection-resumed", null);
                        run.waiting = waitingForPath;
                    }
                    run.job.bytes = bytes;
                    run.job.total = total;
                    run.job.connections = connections;
                    run.job.phase = phase;
                    long now = System.nanoTime();
                    // 500_000_000 ns limits saves and notification updates to one every half
                    // second. Nothing is saved after a stop or shutdown, because finish writes the
                    // final record.
                    if (now - run.lastSave >= 500_000_000L && !run.stopped && !ending) {
                        try {
                            store.update(run.job);
                            run.lastSave = now;
                        } catch (IOException storage) {
                            // A failed save stops the run, so the next check throws, and finish
                            // labels the pause as a storage problem.
                            run.persistenceFailed = true;
                            run.stopped = true;
                        }
                        notifyStatus(run.job.filename + " · " + phase, bytes, total);
                    }
                }
            };
            ConnectionNetworks networks = ConnectionNetworks.get(this);
            SegmentedDownloader downloader = new SegmentedDownloader(
                    networks::chooseDownload);
            while (result == null) {
                try {
                    if (run.job.backup != null) {
                        // Prepare the backup copy first, then download from it.
                        prepareOnSelectedRoutes(() -> {
                            // A new client is opened and closed for each attempt, and run::check
                            // lets a pause abort it.
                            try (BackupClient backup = new BackupClient(
                                    networks::chooseDownload,
                                    () -> networks.chooseUpload(PerformanceTuning.Workload.DOWNLOAD),
                                    BandwidthSettings.budget(this,
                                            PerformanceTuning.Workload.DOWNLOAD),
                                    PerformanceTuning.Workload.DOWNLOAD, run::check)) {
                                run.job.phase = "Preparing backup";
                                store.update(run.job);
                                backup.prepareCapture(run.job.backup, run.job.url,
                                        run.job.filename, record -> {
                                    // Progress records arrive from the backup client. check runs
                                    // first, so a paused run stops here before its record is
                                    // changed.
                                    synchronized (run) {
                                        run.check();
                                        run.job.phase = "replicating".equals(record.state())
                                                ? "Saving second copy" : "Preparing backup";
                                        store.update(run.job);
                                        notifyStatus(run.job.filename + " · " + run.job.phase,
                                                record.bytes(), record.size());
                                    }
                                });
                            }
                        }, run, () -> listener.progress(run.job.bytes,
                                run.job.total, run.job.connections,
                                "Waiting for selected connection"));
                        // Checks once more between preparation and download, so a pause made
                        // during preparation does not start the download.
                        run.check();
                        result = downloader.downloadCached(run.job.backup.source(),
                                store.directory(run.job.id), run, listener);
                    } else {
                        result = downloader.download(run.job.url, run.job.userAgent,
                                store.directory(run.job.id), run, listener);
                    }
                } catch (SegmentedDownloader.RetryLaterException retryLater) {
                    DownloadDiagnostics.record(this, run.job.id, "server-backoff",
                            retryLater);
                    // do-while: the loop shows the waiting phase and checks at least once, even if
                    // the retry time has already passed.
                    do {
                        run.check();
                        listener.progress(run.job.bytes, run.job.total,
                                run.job.connections,
                                "Waiting for server · retrying automatically");
                        try {
                            // Sleeps between 1 and 1000 ms at a time, so a pause is noticed within
                            // a second. A retry 2.5 s away sleeps 1000, 1000 and then 500 ms.
                            Thread.sleep(Math.min(1000,
                                    Math.max(1, retryLater.retryAtMillis
                                            - System.currentTimeMillis())));
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("Download interrupted.");
                        }
                    } while (System.currentTimeMillis() < retryLater.retryAtMillis);
                }
            }
        } catch (IOException | RuntimeException error) {
            failure = error;
        }
        // Effectively final copies for the lambda. finish runs on the command thread, which
        // serializes it with dispatch and with pause and cancel.
        Run finished = run;
        SegmentedDownloader.Result finishedResult = result;
        Exception finishedFailure = failure;
        submit(() -> finish(finished, finishedResult, finishedFailure));
    }

    /** Remote coordination that may wait only while its Network is absent. */
    interface BackupPreparation {
        void prepare() throws IOException;
    }

    /**
     * Runs operation until it succeeds, retrying only when a route or backup connection is
     * unavailable. Any other IOException propagates. The wait doubles from 250 ms (250, 500, 1000,
     * …) up to a cap of 30 s, and the seventh doubling, 32 000 ms, is cut to 30 000. control.check
     * runs at least every 100 ms while waiting, so a stopped run throws within that time.
     */
    static void prepareOnSelectedRoutes(BackupPreparation operation,
                                        SegmentedDownloader.Control control,
                                        Runnable considerAlternate)
            throws IOException {
        long delay = 250;
        while (true) {
            control.check();
            try {
                operation.prepare();
                return;
            } catch (ConnectionRoute.UnavailableException
                     | BackupClient.ConnectionUnavailableException ignored) {
                // Leave the transfer's progress unchanged while either route
                // recovers. A hard HTTP/protocol failure still propagates.
                control.check();
                // Lets the caller report the waiting phase; in execute this switches the listener
                // to "Waiting for selected connection".
                considerAlternate.run();
                long deadline = System.nanoTime()
                        + TimeUnit.MILLISECONDS.toNanos(delay);
                while (System.nanoTime() < deadline) {
                    control.check();
                    try {
                        // Sleeps for the remaining time, capped at 100 ms and at least 1 ms, so
                        // the sleep never uses a zero or negative value near the deadline.
                        Thread.sleep(Math.min(100, Math.max(1,
                                TimeUnit.NANOSECONDS.toMillis(
                                        deadline - System.nanoTime()))));
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Download interrupted.");
                    }
                }
                delay = Math.min(30_000, delay * 2);
            }
        }
    }

    /**
     * Saves the outcome of a run on the command thread. A cancelled run is deleted. Otherwise the
     * order of the checks decides the status: a verified result, a system interruption (pending),
     * a stop or shutdown (paused), a server back-off, a lost connection, a paused backup, and
     * anything else (failed). Because of this order, a stopped run whose downloader threw is
     * recorded as paused, not failed.
     */
    private void finish(Run run, SegmentedDownloader.Result result, Exception failure) {
        try {
            synchronized (run) {
                run.releaseWakeLock();
                if (run.cancelled) {
                    removeStoppedJob(this, store, run.job);
                } else {
                    if (result != null && failure == null) {
                        // A result counts only if its file is the canonical "complete" file in the
                        // job's directory and its length equals the reported byte count. Anything
                        // else throws, and the catch below records the transfer as failed.
                        File expected = new File(store.directory(run.job.id),
                                "complete").getCanonicalFile();
                        if (!result.file.getCanonicalFile().equals(expected)
                                || result.file.length() != result.bytes) {
                            throw new IOException("The merged file failed verification.");
                        }
                        run.job.status = DownloadManager.STATUS_SUCCESSFUL;
                        run.job.phase = "Complete";
                        run.job.bytes = result.bytes;
                        run.job.total = result.bytes;
                        run.job.connections = result.connections;
                        run.job.finished = System.currentTimeMillis();
                        run.job.error = "";
                    } else if (run.systemInterrupted) {
                        run.job.status = DownloadManager.STATUS_PENDING;
                        run.job.phase = "Waiting for Android";
                        run.job.finished = 0;
                        run.job.error = "Continuing automatically when Android allows.";
                    } else if (run.stopped || ending) {
                        run.job.status = DownloadManager.STATUS_PAUSED;
                        run.job.phase = "Paused";
                        // Error precedence: a failed progress save, then the service's stop
                        // reason, then any existing error, then the default hint.
                        run.job.error = run.persistenceFailed
                                ? "Storage could not save progress. Free space and resume."
                                : ending ? stopReason : run.job.error.isBlank()
                                ? "Tap Resume to continue." : run.job.error;
                    } else if (failure instanceof SegmentedDownloader.RetryLaterException) {
                        run.job.status = DownloadManager.STATUS_PAUSED;
                        run.job.phase = "Paused · server busy";
                        run.job.finished = 0;
                        run.job.error = BrowserPolicy.safeText(failure.getMessage(), 240);
                    } else if (failure instanceof SegmentedDownloader.ConnectionRecoveryException) {
                        run.job.status = DownloadManager.STATUS_PAUSED;
                        run.job.phase = "Paused · connection unavailable";
                        run.job.finished = 0;
                        run.job.error = BrowserPolicy.safeText(failure.getMessage(), 240);
                    } else if (failure instanceof BackupClient.PausedException) {
                        run.job.status = DownloadManager.STATUS_PAUSED;
                        run.job.phase = "Backup waiting";
                        run.job.finished = 0;
                        run.job.error = BrowserPolicy.safeText(failure.getMessage(), 240);
                    } else {
                        run.job.status = DownloadManager.STATUS_FAILED;
                        run.job.phase = "Failed";
                        run.job.finished = System.currentTimeMillis();
                        run.job.error = "Transfer stopped. Check the link or connection and tap Resume. "
                                + BrowserPolicy.safeText(failure == null ? "" : failure.getMessage(), 160);
                    }
                    store.update(run.job);
                    DownloadDiagnostics.record(this, run.job.id,
                            run.job.successful() ? "complete"
                                    : run.systemInterrupted ? "system-interrupted"
                                    : run.stopped ? "paused" : "transfer-error", failure);
                }
            }
        } catch (IOException failed) {
            run.job.status = DownloadManager.STATUS_FAILED;
            run.job.phase = "Failed";
            run.job.error = "Storage could not save this transfer. Free space and tap Resume.";
            try { store.update(run.job); } catch (IOException ignored) {}
        }
        // Only a successful run that was not stopped is published, and active stays set, so no new
        // transfer starts until the publication settles.
        if (run.job.successful() && !run.stopped && !ending) {
            publish(run);
        } else {
            settled(run);
        }
    }

    /**
     * The id is recorded first, so dispatch will not pick the same job again while this attempt
     * runs. Saving to the shared folder runs on the transfer thread, and the wake lock release and
     * settling come back on the command thread.
     */
    private void publish(Run run) {
        publicationAttempted.add(run.job.id);
        transfers.execute(() -> {
            notifyStatus(run.job.filename + " · Saving to Downloads",
                    run.job.bytes, run.job.total);
            boolean saved = DownloadLibrary.publishCompleted(this,
                    run.job.id, run);
            DownloadDiagnostics.record(this, run.job.id,
                    saved ? "folder-saved" : "folder-waiting", null);
            submit(() -> {
                run.releaseWakeLock();
                settled(run);
            });
        });
    }

    /**
     * Clears active only if it still points at this run, then retries queued backup deletions.
     * When the service is ending, it gives up ownership instead of starting more work. A storage
     * failure in dispatch falls back to the idle check.
     */
    private void settled(Run run) {
        if (active == run) active = null;
        // Retry pending backup deletions.
        BackupDeletes.retry(this);
        if (ending) {
            releaseOwnership();
            return;
        }
        try { dispatch(); } catch (IOException storage) { idle(); }
    }

    /**
     * Pauses or cancels one download on the command thread. A running job is stopped as a user
     * action, and cancelled is OR-ed, so a pause after a cancel does not undo the cancel; finish
     * then deletes or pauses it. A stored job is deleted at once on cancel, or paused if it was
     * active. Dispatch then starts the next pending job.
     */
    private void change(long id, boolean cancel) {
        if (live != this) return;
        try {
            Run running = active;
            if (running != null && running.job.id == id) {
                synchronized (running) {
                    running.stopped = true;
                    running.systemInterrupted = false;
                    running.cancelled |= cancel;
                    running.job.status = DownloadManager.STATUS_PAUSED;
                    running.releaseWakeLock();
                    running.job.phase = running.cancelled ? "Cancelling" : "Paused";
                    running.job.error = running.cancelled
                            ? "Removing downloaded parts…"
                            : "Tap Resume to continue.";
                    store.update(running.job);
                }
            } else {
                SegmentedDownloadStore.Job job = store.get(id);
                if (job != null && !job.successful()) {
                    if (cancel) {
                        BackupDeletes.enqueue(this, job.backup, false, id);
                        store.remove(id);
                        BackupDeletes.retry(this);
                    } else if (job.active()) {
                        job.status = DownloadManager.STATUS_PAUSED;
                        job.phase = "Paused";
                        job.error = "Tap Resume to continue.";
                        store.update(job);
                    }
                }
            }
            dispatch();
        } catch (IOException storage) {
            notifyStatus("Download storage is unavailable.", -1, -1);
        }
    }

    /**
     * Stops the running run as a user pause, and the store pauses every other job. The running
     * record is saved later by finish with this reason. A store failure is ignored, and the idle
     * check follows.
     */
    private void pauseEveryJob(String reason) {
        if (live != this) return;
        Run running = active;
        if (running != null) {
            synchronized (running) {
                running.stopped = true;
                running.systemInterrupted = false;
                running.releaseWakeLock();
                running.job.status = DownloadManager.STATUS_PAUSED;
                running.job.phase = "Paused";
                running.job.error = reason;
            }
        }
        try {
            store.pauseAll(reason);
        } catch (IOException ignored) {}
        idle();
    }

    /**
     * Stops in two steps: first a quick check on the calling thread, then a repeat on the main
     * thread under the class lock, because commands can arrive between them. The captured epoch
     * must still match, so any start, job start or stop in between cancels the stop. Under
     * JobScheduler it ends the job, using retryJob to ask for another run. Otherwise it stops the
     * foreground service and calls stopSelfResult with the captured startId, which stops nothing
     * if a newer start has arrived.
     */
    private void idle() {
        if (active == null && incoming.get() == 0) {
            long epoch = commandEpoch;
            int start = latestStart;
            main.post(() -> {
                if (live == this && epoch == commandEpoch
                        && active == null && incoming.get() == 0) {
                    synchronized (SegmentedDownloadService.class) {
                        if (epoch != commandEpoch || active != null
                                || incoming.get() != 0) {
                            return;
                        }
                        if (schedulerOwned) {
                            JobParameters params = jobParameters;
                            jobParameters = null;
                            if (params != null) {
                                jobFinished(params, retryJob);
                            }
                            return;
                        }
                        stopForeground(STOP_FOREGROUND_REMOVE);
                        stopSelfResult(start);
                    }
                }
            });
        }
    }

    private Notification notification(String text, long done, long total) {
        // Tapping the notification opens DownloadsActivity; the action broadcasts PAUSE_ALL to
        // DownloadPauseReceiver.
        PendingIntent activity = PendingIntent.getActivity(this, 0,
                new Intent(this, DownloadsActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pause = PendingIntent.getBroadcast(this, 1,
                new Intent(this, DownloadPauseReceiver.class).setAction(PAUSE_ALL),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text).setContentIntent(activity).setOnlyAlertOnce(true)
                .setOngoing(true).setCategory(Notification.CATEGORY_PROGRESS)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_pause, "Pause all", pause).build());
        // A total that fits in an int is shown in raw bytes, with done clamped to the range 0 to
        // total. A larger total is shown as a percentage: a total of 3 221 225 472 bytes with 1
        // 610 612 736 done shows 50 of 100. An unknown total of 0 or less shows an indeterminate
        // bar.
        if (total > 0 && total <= Integer.MAX_VALUE) {
            builder.setProgress((int) total, (int) Math.min(total, Math.max(0, done)), false);
        } else if (total > 0) {
            builder.setProgress(100, (int) Math.min(100.0,
                    Math.max(0.0, done * 100.0 / total)), false);
        } else {
            builder.setProgress(0, 0, true);
        }
        return builder.build();
    }

    private void notifyStatus(String text, long done, long total) {
        // Nothing is posted once the service is ending, so the notification removed by
        // stopForeground does not come back. Failures while posting are ignored.
        if (!ending) {
            try {
                getSystemService(NotificationManager.class).notify(
                        NOTIFICATION_ID, notification(text, done, total));
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * After the command executor shuts down, submitted work is dropped silently.
     */
    private void submit(Runnable command) {
        try { commands.execute(command); } catch (RejectedExecutionException ignored) {}
    }

    /**
     * stopReason is set before ending, so finish uses the new reason on the paused run. Only the
     * owner pauses the stored jobs.
     */
    private void shutdown(String reason) {
        stopReason = reason;
        ending = true;
        Run running = active;
        if (running != null) synchronized (running) {
            running.stopped = true;
            running.releaseWakeLock();
        }
        if (owner) {
            submit(() -> pauseEveryJob(reason));
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Android calls this when the foreground service's time limit runs out; the service shuts down
     * with its own reason.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        shutdown("Android paused the long transfer. Open the app and tap Resume.");
    }

    /**
     * Android is destroying the service. A run that was not already stopped is marked as a system
     * interruption, so finish requeues it as pending. A non-owner only closes its executors. The
     * owner requeues active jobs on the command thread and gives up ownership there if no run is
     * left; otherwise settled gives it up after finish.
     */
    @Override public void onDestroy() {
        DownloadDiagnostics.record(this, 0, "service-destroyed", null);
        ending = true;
        Run running = active;
        if (running != null) {
            synchronized (running) {
                if (!running.stopped) running.systemInterrupted = true;
                running.stopped = true;
                running.releaseWakeLock();
            }
        }
        // Release the network hold.
        if (networkLease != null) {
            networkLease.close();
            networkLease = null;
        }
        if (!owner) {
            transfers.shutdown();
            commands.shutdown();
            super.onDestroy();
            return;
        }
        submit(() -> {
            try {
                store.requeueActive("Continuing after Android interruption.");
            } catch (IOException checkpointFailed) {
                DownloadDiagnostics.record(this, 0, "checkpoint-error", checkpointFailed);
            }
            transfers.shutdown();
            if (active == null) releaseOwnership();
        });
        super.onDestroy();
    }

    /**
     * The transfer executor is shut down first and live is cleared under the class lock, so a
     * waiting instance can take over. Shutting down the command executor lets the task already
     * running finish, while later submits are rejected.
     */
    private void releaseOwnership() {
        transfers.shutdown();
        synchronized (SegmentedDownloadService.class) {
            if (live == this) live = null;
        }
        commands.shutdown();
    }
}
