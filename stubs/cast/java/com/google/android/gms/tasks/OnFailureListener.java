/* Stand-in for the Google Play services / Cast API, which no registry serves: see stubs/README.md. */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception error);
}
