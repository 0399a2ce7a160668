/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.cast.framework.media;

/** The stand-in posts no media notification of its own, so nothing here is read. */
public final class NotificationOptions {
    public static final class Builder {
        public Builder setTargetActivityClassName(String name) {
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions();
        }
    }
}
