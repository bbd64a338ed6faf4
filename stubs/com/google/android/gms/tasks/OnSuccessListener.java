// Stand-in for Google Play services' OnSuccessListener (no registry serves Play services).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult>
{
    void onSuccess(TResult result);
}
