/*
 * Screen that asks for an email address and requests a password-reset email for it. As the user
 * types, the field is restyled and shows a green check once the text is a valid email. The send
 * button or the Enter key runs forgotPassword, which marks an invalid address red locally, or else
 * shows a progress HUD and calls the cloud API. On the UI thread, the result either marks the
 * field red with a no-account message or swaps the form for the sent confirmation.
 */
package com.braneto.android.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Task;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.braneto.android.R;
import com.braneto.android.base.BublBaseActivity;
import com.braneto.android.bublcloud.BublCloudAPI;
import com.braneto.android.util.SVProgressHUD;

public class ForgotPasswordActivity extends BublBaseActivity
{
    @InjectView(R.id.email) EditText emailEditText;
    @InjectView(R.id.error) TextView errorTextView;
    @InjectView(R.id.icon) ImageView statusIcon;
    @InjectView(R.id.form) View formView;
    @InjectView(R.id.email_sent) View emailSentView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forgot_password_activity);
        // inject must follow setContentView, because it looks the views up in the inflated layout.
        ButterKnife.inject(this);

        emailEditText.setOnKeyListener((textView, keycode, keyEvent)->
        {
            // Only the key-down of Enter sends, so the matching key-up does not send a second
            // time; returning true consumes that key-down.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keycode == KeyEvent.KEYCODE_ENTER)
            {
                emailEditText.clearFocus();
                forgotPassword();
                return true;
            }
            return false;
        });

        emailEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Editing removes the red border and message left by the last attempt; an invalid
                // address gets no icon until send is pressed.
                emailEditText.setBackground(getResources().getDrawable(R.drawable.textfield_border));
                errorTextView.setVisibility(View.GONE);

                if (isEmailValid())
                    statusIcon.setImageResource(R.drawable.green_check_icon);
                else
                    statusIcon.setImageDrawable(null);
            }
        });
    }

    @OnClick(R.id.send) public void forgotPassword()
    {
        // Errors from the previous attempt are cleared first, so only this attempt's outcome
        // shows.
        errorTextView.setVisibility(View.GONE);
        emailEditText.setBackground(getResources().getDrawable(R.drawable.textfield_border));

        if (!isEmailValid())
        {
            emailEditText.setBackground(getResources().getDrawable(R.drawable.textfield_red_border));
            statusIcon.setImageResource(R.drawable.red_x_icon);
            errorTextView.setText(R.string.please_enter_a_valid_email);
            errorTextView.setVisibility(View.VISIBLE);
        } else
        {
            SVProgressHUD.showWithStatus(this, getString(R.string.sending_reset_password_instructions));

            // continueWith runs whether the request succeeded or failed, so the HUD is dismissed
            // in both cases; the callback touches views, hence the UI thread executor.
            new BublCloudAPI(this).sendForgotPasswordEmail(emailEditText.getText().toString()).continueWith((task)->
            {
                SVProgressHUD.dismiss(this);
                // Every fault gets the same account-not-found message; the error itself is not
                // inspected.
                if (task.isFaulted())
                {
                    emailEditText.setBackground(getResources().getDrawable(R.drawable.textfield_red_border));
                    statusIcon.setImageResource(R.drawable.red_x_icon);
                    errorTextView.setText(R.string.we_were_unable_to_find_an_account_with_that_email);
                    errorTextView.setVisibility(View.VISIBLE);
                } else
                {
                    // On success the form is hidden for good and the confirmation view shown;
                    // nothing here brings the form back.
                    formView.setVisibility(View.GONE);
                    emailSentView.setVisibility(View.VISIBLE);
                }
                return null;
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    public boolean isEmailValid()
    {
        return !TextUtils.isEmpty(emailEditText.getText()) && Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches();
    }
}
