package com.braneto.android.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress overlay with a status text, one at a time. Every call posts itself to the UI thread,
 * so it may be called from any thread.
 */
public class SVProgressHUD {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Dialog hud;

    public static void showWithStatus(Context context, String status) {
        showWithStatus(context, status, false, true);
    }

    /**
     * @param cancelable the user may close it with back
     * @param modal      touches don't reach the screen under it
     */
    public static void showWithStatus(final Context context, final String status, final boolean cancelable, final boolean modal) {
        handler.post(() -> show(context, status, true, cancelable, modal));
    }

    /**
     * Shows the status without a spinner and closes it after the given seconds.
     */
    public static void showInfoWithStatus(final Context context, final String status, float seconds) {
        handler.post(() -> {
            final Dialog shown = show(context, status, false, true, false);
            handler.postDelayed(() -> close(shown), (long) (seconds * 1000));
        });
    }

    public static void dismiss(Context context) {
        handler.post(() -> close(hud));
    }

    private static Dialog show(Context context, String status, boolean spinning, boolean cancelable, boolean modal) {
        close(hud);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundColor(0xCC000000);
        if (spinning) {
            content.addView(new ProgressBar(context));
        }
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setText(status);
        content.addView(text);

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCancelable(cancelable);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (!modal) {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        try {
            dialog.show();
        } catch (RuntimeException e) {
            // the activity is gone: there is nothing to show the status on
            return null;
        }
        hud = dialog;
        return dialog;
    }

    private static void close(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                // its window is already gone
            }
        }
        if (hud == dialog) {
            hud = null;
        }
    }
}
