/*
 * Receives what ConnectorFragment got back: request code, result intent and cancel flag.
 */
package com.priterex.android.essentialkit.common.interfaces;

import android.content.Intent;

public interface IFragmentResultListener
{
    void onResult(int requestCode, Intent intent, boolean isUserCancelled);
}
