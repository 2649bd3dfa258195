/*
 * Drives the registration screen, extending the shared form with a confirm-password field and a
 * subscribe checkbox. Enter moves focus from email to password to confirm password, and Enter on
 * the last field submits. Submitting runs the base validation plus a match check. It then
 * registers with the email, password, subscribe flag and app language, and finishes the activity
 * with RESULT_OK on success. Separately, the terms text is filled in once the region's cloud URL
 * resolves, and its links are turned into in-app clickable spans.
 */
package com.braneto.android.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.braneto.android.R;
import com.braneto.android.bublcloud.RegionManager;
import com.braneto.android.languageHelper.LanguageHelper;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.util.NetworkFeatureBlocker;
import com.braneto.android.util.SVProgressHUD;

import java.net.URL;

public class RegisterFragment extends AbsFormFragment
{
    @InjectView(R.id.links)
    TextView linksView;

    @InjectView(R.id.confirm_password)
    EditText confirmPasswordView;

    @InjectView(R.id.confirm_password_error)
    TextView confirmPasswordErrorView;

    @InjectView(R.id.confirm_password_status_icon)
    ImageView confirmPasswordStatusIcon;

    /**
     * Starts true and is flipped by each checkbox click; its value at submit time is sent with the
     * registration.
     */
    boolean subscribe = true;


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.register_fragment, container, false );
        ButterKnife.inject(this, rootView);
        setupViews();

        // LinkMovementMethod lets the clickable spans set later on this view receive taps.
        linksView.setMovementMethod( LinkMovementMethod.getInstance());

        // The terms text embeds the cloud base URL, so it is set only after the region URL
        // resolves, unless the user has left the form by then. If that lookup fails, linksView
        // keeps its layout text.
        RegionManager.getBublCloudUrl(getActivity()).onSuccess(new Continuation<URL, Object>() {
            @Override
            public Object then(Task<URL> task) throws Exception {
                // getString needs the fragment attached, so a detached fragment returns early.
                if (getActivity() == null) return null;
                // The resolved URL fills the format placeholder in the terms text.
                String htmlString = String.format(getString(R.string.by_signing_up_for_bubl_you_agree_to_our_terms_of_use_and_privacy_policy), task.getResult());
                setTextViewHTML(linksView, htmlString);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

        return rootView;
    }

    void setupFormOrder()
    {
        emailView.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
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
                if ( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER )
                {
                    // Enter on the password field moves on to the confirm field instead of
                    // submitting.
                    passwordView.clearFocus();
                    confirmPasswordView.requestFocus();
                    return true;
                }
                return false;
            }
        } );
        confirmPasswordView.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if ( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER )
                {
                    // Enter on the confirm field is the only key path that submits.
                    action();
                    return true;
                }
                return false;
            }
        } );
    }

    @Override
    void setupViews()
    {
        // Base setup runs first, then the confirm field gets an extra watcher.
        super.setupViews();
        confirmPasswordView.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
            }

            @Override
            public void afterTextChanged( Editable s )
            {
                // Each edit resets the red border and hides any error left by the last validation,
                // then updates the icon: with password abc, typing ab clears the icon and abc
                // shows the green check.
                confirmPasswordView.setBackground(getResources().getDrawable(R.drawable.textfield_border));
                confirmPasswordErrorView.setVisibility( View.GONE );
                if ( isConfirmPasswordValid() )
                    confirmPasswordStatusIcon.setImageResource( R.drawable.green_check_icon );
                else
                    confirmPasswordStatusIcon.setImageDrawable( null );
            }
        } );
    }

    @Override
    boolean validateFields()
    {
        // The base result is kept but the confirm check still runs, so all errors show at once
        // instead of stopping at the first failure.
        boolean ret = super.validateFields();
        // Hidden first so a message from an earlier submit does not linger once the fields match.
        confirmPasswordErrorView.setVisibility( View.GONE );
        if ( !isConfirmPasswordValid() )
        {
            ret = false;
            confirmPasswordView.setBackground(getResources().getDrawable(R.drawable.textfield_red_border));
            confirmPasswordStatusIcon.setImageResource( R.drawable.red_x_icon );
            confirmPasswordErrorView.setText( R.string.password_confirmation_must_match );
            confirmPasswordErrorView.setVisibility( View.VISIBLE );
        }
        else
        {
            confirmPasswordView.setBackground(getResources().getDrawable(R.drawable.textfield_border));
        }
        return ret;
    }

    boolean isConfirmPasswordValid()
    {
        // Plain string equality, so two empty fields count as matching.
        return confirmPasswordView.getText().toString().equals( passwordView.getText().toString() );
    }

    @Override
    void action()
    {
        if ( validateFields() )
        {
            SVProgressHUD.showWithStatus( getActivity(), getString( R.string.registering ) );
            // The subscribe flag and the app language from LanguageHelper are sent along with the
            // credentials.
            CloudProvider.getProvider( getActivity() ).register( emailView.getText().toString(), passwordView.getText().toString(),
                    subscribe, LanguageHelper.language( getActivity() ) ).continueWithTask( new Continuation()
            {
                @Override
                public Object then( Task task ) throws Exception
                {
                    SVProgressHUD.dismiss(getActivity());

                    // Every faulted result shows the same already-registered message in the
                    // password error view.
                    if (task.isFaulted())
                    {
                        passwordErrorView.setVisibility(View.VISIBLE);
                        passwordErrorView.setText(R.string.this_email_is_already_registered_please_login_or_retrieve_your_password);
                    }
                    else if(getActivity() != null)
                    {
                        getActivity().setResult( Activity.RESULT_OK );
                        getActivity().finish();
                    }

                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR );
        }
    }

    @OnClick(R.id.checkbox)
    void toggleSubscribe( ImageView checkbox )
    {
        // The icon follows the new value: true shows the blue check, false clears it.
        subscribe = !subscribe;
        if ( subscribe )
        {
            checkbox.setImageDrawable( getResources().getDrawable( R.drawable.blue_check_icon ));
        }
        else
        {
            checkbox.setImageDrawable( null );
        }
    }

    // Replaces the HTML links with clickable spans that open the page inside the app.
    void setTextViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        // The parsed text is copied into a builder so its spans can be changed in place.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(final URLSpan span : urls) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            // Start, end and flags are read before the swap so the new span covers exactly the
            // link text.
            int flags = strBuilder.getSpanFlags(span);
            ClickableSpan clickable = new ClickableSpan() {

                @Override
                public void onClick(View v)
                {
                    String title;
                    // A URL containing terms gets the terms title; any other link gets the privacy
                    // policy title.
                    if(span.getURL().contains("terms"))
                        title = getString(R.string.terms_and_conditions);
                    else
                        title = getString(R.string.privacy_policy);
                    NetworkFeatureBlocker.openWebIfInternetIsAvailable(getActivity(), title, span.getURL());
                }
            };
            strBuilder.setSpan(clickable, start, end, flags);
            // Removing the URLSpan leaves only the clickable span, so the link no longer takes its
            // default action.
            strBuilder.removeSpan(span);
        }
        text.setText(strBuilder);
    }
}
