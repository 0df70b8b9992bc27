/* Plain stand-in for Play services' OnFailureListener (only on Google's own repository). */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
