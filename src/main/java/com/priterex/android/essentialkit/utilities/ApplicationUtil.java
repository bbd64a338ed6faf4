/*
 * Reports as an int flag whether the app's process is in the foreground.
 */
package com.priterex.android.essentialkit.utilities;

import android.app.ActivityManager;
import android.content.Context;

public class ApplicationUtil
{
    /**
     * 1 while the app's process is in the foreground, else 0.
     */
    public static int getAppState(Context context)
    {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Only IMPORTANCE_FOREGROUND gives 1; visible or service importance gives 0.
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? 1 : 0;
    }
}
