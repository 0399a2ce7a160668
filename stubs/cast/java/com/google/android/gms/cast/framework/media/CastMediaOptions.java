/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.cast.framework.media;

public final class CastMediaOptions {
    private NotificationOptions notificationOptions;
    private String expandedControllerActivityClassName;

    public NotificationOptions getNotificationOptions() {
        return notificationOptions;
    }

    public String getExpandedControllerActivityClassName() {
        return expandedControllerActivityClassName;
    }

    public static final class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        public Builder setNotificationOptions(NotificationOptions notification) {
            options.notificationOptions = notification;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String name) {
            options.expandedControllerActivityClassName = name;
            return this;
        }

        public CastMediaOptions build() {
            return options;
        }
    }
}
