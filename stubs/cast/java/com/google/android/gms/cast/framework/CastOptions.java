/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public final class CastOptions {
    private String receiverApplicationId = "";
    private boolean stopReceiverApplicationWhenEndingSession;

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public boolean getStopReceiverApplicationWhenEndingSession() {
        return stopReceiverApplicationWhenEndingSession;
    }

    public static final class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String id) {
            options.receiverApplicationId = id;
            return this;
        }

        /** The stand-in has no media notification or controller of its own: the app's are used. */
        public Builder setCastMediaOptions(CastMediaOptions media) {
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
            options.stopReceiverApplicationWhenEndingSession = stop;
            return this;
        }

        /** The stand-in never reconnects or resumes a session by itself. */
        public Builder setEnableReconnectionService(boolean enable) {
            return this;
        }

        public Builder setResumeSavedSession(boolean resume) {
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
