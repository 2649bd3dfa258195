/*
 * Reports, on an AsyncTask background thread, whether the app is in the foreground. doInBackground
 * takes the first Context argument, switches to its application context and passes it to the scan
 * of the running app processes.
 */
package com.braneto.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Checks whether the app is in the foreground or in the background.
 *
 */
public class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Context... params) {

        // Only params[0] is read, so executing with no Context throws
        // ArrayIndexOutOfBoundsException.
        final Context context = params[0].getApplicationContext();

        return isAppOnForeground(context);
    }

    private boolean isAppOnForeground(Context context) {

        boolean isOnForeground = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        // A null process list is reported as background.
        if (appProcesses == null) {
            return isOnForeground;
        }

        final String packageName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // A match needs both foreground importance and a process name equal to the package
            // name, so processes with other names never count.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                isOnForeground = true;
                break;
            }
        }

        return isOnForeground;
    }
}
