/*
 * Shows toast messages on whatever activity BublApplication reports as current, and returns a
 * random UUID string for each post. One shared instance is created lazily through a holder class.
 * Each post method looks up the current activity at call time and queues the toast on that
 * activity's UI thread. It returns a fresh identifier even when no activity exists and nothing is
 * shown. The string-resource overloads resolve their text first and then delegate to the String
 * overload.
 */
package com.braneto.android.notificationsystem;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.braneto.android.R;
import com.braneto.android.base.BublApplication;

import java.util.UUID;

public class BublNotificationManager {
    public static BublNotificationManager sharedInstance() {
        return BublNotificationManager.LazyHolder.INSTANCE;
    }

    private BublNotificationManager() {
    }

    /**
     * The holder class is loaded on the first sharedInstance call, so the JVM's class
     * initialisation creates the single instance without explicit locking.
     */
    private static class LazyHolder {
        private static BublNotificationManager INSTANCE = new BublNotificationManager();
    }

    public String postSimpleNotificationWithMessage(String message){
        return postSimpleNotificationWithMessage(message, Toast.LENGTH_SHORT);
    }

    public String postSimpleNotificationWithMessage(String message, int toast_len){
        Activity current_activity = BublApplication.getInstance().getCurrentActivity();
        if(current_activity != null) {
            // Toasts must be shown on the UI thread, so this may be called from any thread; the
            // lambda captures the activity found at call time.
            current_activity.runOnUiThread(() ->
                    Toast.makeText(current_activity, message, toast_len).show());
        }
        // The identifier is not stored anywhere and is not linked to the toast.
        return UUID.randomUUID().toString();
    }

    public String postSimpleNotificationWithMessage(int strId){
        Activity current_activity = BublApplication.getInstance().getCurrentActivity();
        // Without an activity the resource id cannot be resolved to text.
        if(current_activity == null) {
            return UUID.randomUUID().toString();
        }
        return BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(current_activity.getString(strId));
    }

    public String postActivityNotificationWithMessage(String message){
        Activity current_activity = BublApplication.getInstance().getCurrentActivity();
        if(current_activity != null) {
            current_activity.runOnUiThread(() ->
                    Toast.makeText(current_activity, message, Toast.LENGTH_LONG).show());
        }
        return UUID.randomUUID().toString();
    }

    /**
     * Runs the callback synchronously on the caller's thread right after logging.
     */
    public void cancelNotificationWithIdentifierAndCompletionBlock(String id, Runnable run){
        Log.e(this.getClass().getSimpleName(), "NOTIFICATION CANCELLATION NOT IMPLEMENTED YET: " + id);
        run.run();
    }

    public void postLoginNotification(Context context) {
        BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(context.getString(R.string.login_bubl_cloud_success));
    }
}
