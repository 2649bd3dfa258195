package com.braneto.android.customviews;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braneto.android.R;

/**
 * The no-internet screen of NoInternetActivity as an overlay, which NetworkFeatureBlocker lays over
 * an activity's content while there is no internet.
 */
public class NoInternetFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_internet, container, false);
        view.findViewById(R.id.openWiFiButton).setOnClickListener(v -> openWiFiSettings());
        // Touches that no child takes stop here, so the screen under the overlay can't be used.
        view.setOnTouchListener((v, event) -> true);
        return view;
    }

    protected void openWiFiSettings() {
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }
}
