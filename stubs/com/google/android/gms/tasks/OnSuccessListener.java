/* Plain stand-in for Play services' OnSuccessListener (only on Google's own repository). */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
