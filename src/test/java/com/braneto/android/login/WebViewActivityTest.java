/*
 * Checks under Robolectric, with the zh-rCN resource qualifier, that a tap on the buy button in
 * the main screen's action bar opens WebViewActivity on the cloud's address followed by the buy
 * path and a Chinese locale suffix.
 */
package com.braneto.android.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.braneto.android.Launch;
import com.braneto.android.R;
import com.braneto.android.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /** A6: in Chinese, the buy page loads the web client's address, its path and "/zh-cn". */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinesePage() throws Exception {
        String web = Launch.cloud();
        MainActivity main = Launch.main();
        // Drains the activity that the launch itself started, so the next started activity that
        // the test follows is the one the buy tap starts.
        shadowOf(main).getNextStartedActivity();
        Launch.tap(main.getActionBar().getCustomView().findViewById(R.id.buy_button));
        WebViewActivity page = (WebViewActivity) Launch.follow(main);
        assertEquals(web + "/braneto-buy-now/zh-cn", shadowOf(page.webView).getLastLoadedUrl());
    }
}
