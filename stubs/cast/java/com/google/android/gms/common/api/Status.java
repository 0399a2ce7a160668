/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;
    /** The device did not answer or refused the request. */
    public static final int INTERNAL_ERROR = 8;

    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public int getStatusCode() {
        return code;
    }
}
