/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.cast.framework.media;

/** The stand-in shows no media notification or controller of its own, so nothing here is read. */
public final class CastMediaOptions {
    public static final class Builder {
        public Builder setNotificationOptions(NotificationOptions notification) {
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String name) {
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions();
        }
    }
}
