/*
 * Drives the login screen. Enter on the email field moves focus to the password field, and Enter
 * there submits. Submitting validates the fields, shows a progress indicator and starts the cloud
 * login, whose result is handled on the UI thread. A failure shows one of three messages depending
 * on its cause, and an unconfirmed account gets an offer to resend the confirmation email. Success
 * finishes the hosting activity with RESULT_OK, and the forgot-password click opens a separate
 * activity.
 */
package com.braneto.android.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bolts.Continuation;
import bolts.Task;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.braneto.android.R;
import com.braneto.android.bublcloud.BublCloudAPI;
import com.braneto.android.bublcloud.UnconfirmedException;
import com.braneto.android.notificationsystem.BublNotificationManager;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.util.NetworkConnectionMonitor;
import com.braneto.android.util.SVProgressHUD;

public class LoginFragment extends AbsFormFragment
{
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.login_fragment, container, false );
        // Binds the annotated views and the forgot-password click before any setup touches them.
        ButterKnife.inject( this, rootView );
        setupViews();

        return rootView;
    }

    void setupFormOrder()
    {
        emailView.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Only ACTION_DOWN is acted on, so one Enter press moves focus once and not again
                // on key-up; returning true consumes the event so it goes no further.
                if ( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER )
                {
                    emailView.clearFocus();
                    passwordView.requestFocus();
                    return true;
                }
                return false;
            }
        } );
        passwordView.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Enter on the last field submits through action().
                if ( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER )
                {
                    action();
                    return true;
                }
                return false;
            }
        } );
    }

    @Override
    void action()
    {
        // Nothing is sent and no indicator is shown unless the base form's validation passes.
        if ( validateFields() )
        {
            SVProgressHUD.showWithStatus( getActivity(), getString( R.string.signing_in ) );
            // The continuation runs on UI_THREAD_EXECUTOR because it touches views and the
            // activity, and continueWithTask runs it on both success and failure.
            CloudProvider.getProvider( getActivity() ).login( emailView.getText().toString(), passwordView.getText().toString() ).continueWithTask( new Continuation()
            {
                @Override
                public Object then( Task task ) throws Exception
                {
                    // Dismissed before branching so the indicator goes away on both the failure
                    // and the success path. Nothing else is shown once the user has left the
                    // screen.
                    SVProgressHUD.dismiss(getActivity());
                    if (getActivity() == null) return null;

                    if (task.isFaulted())
                    {
                        // Any failure clears both status icons before one of three messages is
                        // chosen.
                        passwordStatusIcon.setImageDrawable(null);
                        emailStatusIcon.setImageDrawable(null);

                        // The unconfirmed case is checked first, so it gets the resend offer even
                        // when the device is offline.
                        if(task.getError() instanceof UnconfirmedException )
                        {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle( R.string.sorry );
                            alert.setMessage( String.format(getString(R.string.your_account_has_not_yet_been_confirmed_would_you_like_to_resend_a_confirmation_email_to), (Object)emailView.getText()));
                            alert.setPositiveButton( R.string.send, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    // The notification is posted through onSuccess, so a failed
                                    // resend posts nothing.
                                    new BublCloudAPI(getActivity()).resendConfirmationEmail(emailView.getText().toString()).onSuccess(new Continuation() {
                                        @Override
                                        public Object then(Task task) throws Exception
                                        {
                                            BublNotificationManager.sharedInstance().postSimpleNotificationWithMessage( R.string.confirmation_email_has_been_sent );
                                            return null;
                                        }
                                    });
                                }
                            } );
                            // A null listener just closes the dialog.
                            alert.setNegativeButton(R.string.no_thanks, null);
                            alert.show();
                        }
                        else if(!NetworkConnectionMonitor.isInternetAvailable())
                        {
                            // When offline, the no-internet message reuses the password error
                            // view.
                            passwordErrorView.setVisibility(View.VISIBLE);
                            passwordErrorView.setText( R.string.no_internet_available );
                        }
                        else
                        {
                            // Otherwise the credentials are treated as wrong: both fields get a
                            // red border and the error view explains.
                            emailView.setBackground(getResources().getDrawable( R.drawable.textfield_red_border));
                            passwordView.setBackground(getResources().getDrawable(R.drawable.textfield_red_border));
                            passwordErrorView.setVisibility(View.VISIBLE);
                            passwordErrorView.setText(R.string.invalid_login_credentials);
                        }
                    }
                    else
                    {
                        // RESULT_OK tells the caller that started this activity that the login
                        // succeeded.
                        getActivity().setResult( Activity.RESULT_OK );
                        getActivity().finish();
                    }

                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR );
        }
    }

    /**
     * Called from the injector's debounced listener on the forgot-password view.
     */
    @OnClick(R.id.forgot_password)
    void forgotPassword()
    {
        Intent intent = new Intent( getActivity(), ForgotPasswordActivity.class );
        startActivity( intent );
    }
}
