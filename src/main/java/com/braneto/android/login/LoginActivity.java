/*
 * Hosts the login and register fragments on one screen as two tabs, showing one fragment and
 * hiding the other. onCreate picks the starting tab from a stored flag. login and register each
 * restyle the tabs and dots, swap which fragment view is visible and refresh that fragment's
 * region label. While the activity is resumed, it is registered with NetworkFeatureBlocker.
 */
package com.braneto.android.login;

import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.braneto.android.R;
import com.braneto.android.base.BublTaskActivity;
import com.braneto.android.util.NetworkFeatureBlocker;
import com.braneto.android.util.Preferences;

public class LoginActivity extends BublTaskActivity
{
    /**
     * Preference key read in onCreate to pick the starting tab.
     */
    public static String DEVICE_LOGGED_IN = "DEVICE_LOGGED_IN";

    @InjectView(R.id.login_dot) View loginDot;
    @InjectView(R.id.register_dot) View registerDot;
    @InjectView(R.id.login_tab) View loginTab;
    @InjectView(R.id.register_tab) View registerTab;

    LoginFragment loginFragment;
    RegisterFragment registerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so it is already in place while the base class's onCreate
        // runs.
        isVerticalTransition = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        ButterKnife.inject(this);

        // Both fragments are found by id right after setContentView, so register and login can
        // show or hide their views straight away.
        loginFragment = (LoginFragment) getFragmentManager().findFragmentById(R.id.login_fragment);
        registerFragment = (RegisterFragment) getFragmentManager().findFragmentById(R.id.register_fragment);

        // When the DEVICE_LOGGED_IN preference reads false the screen opens on the register tab;
        // otherwise it opens on login.
        if (!Preferences.getBoolean(this, DEVICE_LOGGED_IN))
            register();
        else
            login();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered on resume and unregistered before super.onPause, so the blocker holds this
        // activity only while it is in the foreground.
        NetworkFeatureBlocker.registerActivityToFeatureBlocker(this);
    }

    @Override
    protected void onPause()
    {
        NetworkFeatureBlocker.unregisterActivityFromFeatureBlocker();

        super.onPause();
    }

    @OnClick(R.id.register_tab) void register()
    {
        registerTab.setBackground(getResources().getDrawable(R.color.background));
        loginTab.setBackground(getResources().getDrawable(R.color.tab_background));

        registerDot.setVisibility(View.VISIBLE);
        loginDot.setVisibility(View.INVISIBLE);

        registerFragment.getView().setVisibility(View.VISIBLE);
        loginFragment.getView().setVisibility(View.GONE);

        // A region picked on the other tab changes the shared URL in RegionManager but relabels
        // only that tab's fragment, so the label is refreshed on every switch.
        registerFragment.updateRegionsText();
        registerFragment.setupFormOrder();
    }

    @OnClick(R.id.login_tab) void login()
    {
        loginTab.setBackground(getResources().getDrawable(R.color.background));
        registerTab.setBackground(getResources().getDrawable(R.color.tab_background));

        loginDot.setVisibility(View.VISIBLE);
        registerDot.setVisibility(View.INVISIBLE);

        loginFragment.getView().setVisibility(View.VISIBLE);
        registerFragment.getView().setVisibility(View.GONE);

        loginFragment.updateRegionsText();
        loginFragment.setupFormOrder();
    }
}
