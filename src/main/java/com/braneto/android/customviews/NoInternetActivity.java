/*
 * Shows the fragment_no_internet layout and opens the system Wi-Fi settings screen when its bound
 * button is clicked.
 */
package com.braneto.android.customviews;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;

import com.braneto.android.R;
import com.braneto.android.base.BublBaseActivity;

public class NoInternetActivity extends BublBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_no_internet);
        // Must follow setContentView so that the button can be found in the inflated layout.
        ButterKnife.inject(this);
    }

    protected void openWiFiSettings(){
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }
}
