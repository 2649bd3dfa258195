/*
 * Fragment shown when no camera is found. onCreateView inflates the layout, binds bodyTextView
 * through ButterKnife, then calls initialize, which relies on that binding to style tokens in the
 * body text. The action button's tap calls buy, which opens the purchase page through
 * NetworkFeatureBlocker.
 */
package com.braneto.android.cameraConnection;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.braneto.android.R;
import com.braneto.android.ui.FactProNormalTextView;
import com.braneto.android.util.AttributedStringUtils;
import com.braneto.android.util.NetworkFeatureBlocker;

public class CameraNotFoundFragment extends Fragment {
    FactProNormalTextView bodyTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.camera_not_found_fragment, container, false);
        ButterKnife.inject(this, v);

        initialize();

        return v;
    }

    public void initialize() {


        // Applies a dark-gray colour span using the %g token in the body text.
        AttributedStringUtils.setSpanBetweenTokens(bodyTextView, "%g", true, new ForegroundColorSpan(getResources().getColor(R.color.bubl_dark_gray)));


        // The %l token links to the getting-started page, %s to the system Wi-Fi settings.
        AttributedStringUtils.addLink(bodyTextView, "%l", view -> NetworkFeatureBlocker.openWebIfInternetIsAvailable(getActivity(), getActivity().getString(R.string.getting_started), "/gettingstarted"));
        AttributedStringUtils.addLink(bodyTextView, "%s", view -> {
            getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        });
    }

    public void buy() {
        NetworkFeatureBlocker.openWebIfInternetIsAvailable(getActivity(), getActivity().getString(R.string.buy_a_braneto_popup_title), "/braneto-buy-now");
    }


}
