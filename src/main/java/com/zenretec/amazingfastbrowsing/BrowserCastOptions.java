/*
 * Supplies the Cast framework settings for the app. Both the media notification and the expanded
 * controller open CastControlsActivity. The receiver application is stopped when a session ends,
 * and saved sessions are neither reconnected nor resumed.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

public final class BrowserCastOptions implements OptionsProvider {
    @Override public CastOptions getCastOptions(Context context) {
        NotificationOptions notification =
            new NotificationOptions.Builder()
                .setTargetActivityClassName(CastControlsActivity.class.getName())
                .build();
        CastMediaOptions media =
            new CastMediaOptions.Builder()
                .setNotificationOptions(notification)
                .setExpandedControllerActivityClassName(CastControlsActivity.class.getName())
                .build();
        // The receiver application id is passed through exactly as written. Ending a session also
        // stops the receiver app, so nothing keeps running on the cast device afterwards.
        return new CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .setCastMediaOptions(media)
            .setStopReceiverApplicationWhenEndingSession(true)
            // No automatic reconnection or resumption of saved sessions.
            .setEnableReconnectionService(false)
            .setResumeSavedSession(false)
            .build();
    }
    /**
     * No session providers are added besides the framework's own Cast session.
     */
    @Override public List<SessionProvider> getAdditionalSessionProviders(Context context) { return null; }
}
