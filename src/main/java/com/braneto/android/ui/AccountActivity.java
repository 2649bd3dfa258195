/*
 * Shows the user's name, username, email and region in a list, and logs out from the options menu.
 * On each resume, when the internet is reachable, it fetches the region list from the cloud API.
 * Then, on the UI thread, it picks the region name that matches the current API address and
 * language and fills the list. onResume registers with NetworkFeatureBlocker and onPause
 * unregisters, so the two calls stay paired.
 */
package com.braneto.android.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import bolts.Capture;
import bolts.Task;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.braneto.android.R;
import com.braneto.android.base.BublBaseActivity;
import com.braneto.android.bublcloud.BublCloudAPI;
import com.braneto.android.bublcloud.RegionManager;
import com.braneto.android.bublcloud.model.BWSUserProfile;
import com.braneto.android.bublcloud.model.RegionsResponse;
import com.braneto.android.customviews.AdapterListTitleAndDetail;
import com.braneto.android.customviews.CellTitleAndDetailModel;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.util.NetworkConnectionMonitor;
import com.braneto.android.util.NetworkFeatureBlocker;

import java.util.ArrayList;

public class AccountActivity extends BublBaseActivity {

    @InjectView(R.id.accountListView)
    ListView accountListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);
        ButterKnife.inject(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no connection the list keeps whatever adapter it already had, or none.
        if (NetworkConnectionMonitor.isInternetAvailable()) {
            // The Capture holds the response so the continuation lambda can store it and read it
            // back.
            final Capture<RegionsResponse> regionsResponse = new Capture<>();
            BublCloudAPI api = new BublCloudAPI(this);
            // The continuation runs only when getRegions succeeds, and it runs on the UI thread
            // because it sets the list adapter.
            api.getRegions().onSuccessTask(task -> {
                regionsResponse.set(task.getResult());
                BWSUserProfile profile = CloudProvider.getProvider(this).getUserProfile();
                String region;
                // Keeps the first two letters of the language code, for example "zh" from "zh"; a
                // code shorter than two characters would throw here.
                String currentLang = getResources().getConfiguration().locale.getLanguage().substring(0,2);
                // The global name is used only when the current cloud URL string equals the global
                // api entry; any other URL gets the China entry. Within either entry, "zh" picks
                // the Chinese name and every other language picks English.
                if (RegionManager.INSTANCE.getBublCloudUrl().toString().equals(regionsResponse.get().regions.global.api)) {
                    if (currentLang.equals("zh")) {
                        region = regionsResponse.get().regions.global.name.zh;
                    } else {
                        region = regionsResponse.get().regions.global.name.en;
                    }
                } else {
                    if (currentLang.equals("zh")) {
                        region = regionsResponse.get().regions.china.name.zh;
                    } else {
                        region = regionsResponse.get().regions.china.name.en;
                    }
                }
                // The rows are shown in insertion order: name, username, email, region.
                ArrayList<CellTitleAndDetailModel> cells = new ArrayList();
                cells.add(new CellTitleAndDetailModel(getString(R.string.name),profile.getName()));
                cells.add(new CellTitleAndDetailModel(getString(R.string.username), profile.getUsername()));
                cells.add(new CellTitleAndDetailModel(getString(R.string.email), profile.getEmail()));
                cells.add(new CellTitleAndDetailModel(getString(R.string.REGION), region));

                accountListView.setAdapter(new AdapterListTitleAndDetail(this, cells));

                return null;
            }, Task.UI_THREAD_EXECUTOR);
        }

        NetworkFeatureBlocker.registerActivityToFeatureBlocker(this);
    }

    @Override
    protected void onPause() {
        NetworkFeatureBlocker.unregisterActivityFromFeatureBlocker();

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is not checked, so any selected menu item logs out and closes the screen.
        CloudProvider.getProvider(this).logout();
        finish();
        return super.onOptionsItemSelected(item);
    }
}
