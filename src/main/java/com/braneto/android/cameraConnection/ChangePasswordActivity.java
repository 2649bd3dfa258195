/*
 * Lets the user set a new Wi-Fi password on the first authorized camera. The button, through the
 * generated injector, and the Enter key on the second field both call changePassword. It validates
 * the input locally, then sends the password, and either shows the task's error or posts a success
 * notification and closes.
 */
package com.braneto.android.cameraConnection;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Task;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.braneto.android.R;
import com.braneto.android.base.BublBaseActivity;
import com.braneto.android.camera.CameraProvider;
import com.braneto.android.notificationsystem.BublNotificationManager;
import com.braneto.android.scarlet.Osc;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.util.BublUtil;

public class ChangePasswordActivity extends BublBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_activity);

        ButterKnife.inject(this);


		/* handle new proposed password input field done keypresses */
        passwordEditText2.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            // Only key-down Enter is handled and consumed; the matching key-up and every other key
            // fall through to the field's default handling.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                changePassword();
                return true;
            }
            return false;
        });
    }

    @InjectView(R.id.password_1) EditText passwordEditText1;
    @InjectView(R.id.password_2) EditText passwordEditText2;
    @InjectView(R.id.error) TextView errorTextView;

    @OnClick(R.id.change_password)
    protected void changePassword() {
        // Hidden first so an error from an earlier attempt does not linger when this one passes.
        errorTextView.setVisibility(View.GONE);

        // A 7-character entry is rejected here; the mismatch check below runs only once the first
        // field holds at least 8 characters.
        if (TextUtils.isEmpty(passwordEditText1.getText()) || passwordEditText1.getText().length() < 8) {
            errorTextView.setText(R.string.password_must_be_at_least_8_characters);
            errorTextView.setVisibility(View.VISIBLE);
        } else if (!passwordEditText1.getText().toString().equals(passwordEditText2.getText().toString())) {
            errorTextView.setText(R.string.the_passwords_do_not_match);
            errorTextView.setVisibility(View.VISIBLE);
        } else {
            // Takes the first authorized camera provider; the password sent is the first field's
            // text, which by now equals the second.
            CameraProvider cameraProvider = (CameraProvider)BublUtil.collectionFirst(BublStorage.sharedInstance(this).getAuthorizedProviders(CameraProvider.PROVIDER_TYPE));
            cameraProvider.getCameraManager().setWifiPassword(passwordEditText1.getText().toString())
                    .continueWithTask(task -> {
                        // The continuation may run off the main thread, so the view updates and
                        // finish are posted to the UI thread.
                        runOnUiThread(() -> {
                            if (task.isFaulted()) {
                                errorTextView.setText(task.getError().getMessage());
                                errorTextView.setVisibility(View.VISIBLE);
                            } else {
                                BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage(getString(R.string.changed_password_success_notification), Toast.LENGTH_LONG);
                                finish();
                            }
                        });
                        // The continuation's own result is not used, so it returns null.
                        return null;
                    });
        }
    }
}
