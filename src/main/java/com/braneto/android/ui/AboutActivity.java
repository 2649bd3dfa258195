/*
 * Shows the about screen and opens the privacy policy or terms of use page when its view is
 * tapped. Each handler hands NetworkFeatureBlocker a localized title and a site path.
 */
package com.braneto.android.ui;

import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.braneto.android.R;
import com.braneto.android.base.BublBaseActivity;
import com.braneto.android.util.NetworkFeatureBlocker;

public class AboutActivity extends BublBaseActivity {
    /** Create the activity. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_activity);
        // Must follow setContentView, since the click bindings look up their views in that layout.
        ButterKnife.inject(this);
    }

    @OnClick(R.id.privacy_policy) public void privacyPolicy() {
        NetworkFeatureBlocker.openWebIfInternetIsAvailable(this,
                getString(R.string.privacy_policy), "/privacy");
    }

    @OnClick(R.id.terms_of_use) public void termsOfUse() {
        NetworkFeatureBlocker.openWebIfInternetIsAvailable(this,
                getString(R.string.terms_and_conditions), "/terms");
    }
}
