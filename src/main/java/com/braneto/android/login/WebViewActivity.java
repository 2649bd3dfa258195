/*
 * Shows a web page inside an activity. openWebViewActivity packs a title and URL into the
 * launching intent, and onCreate reads them back, binds the views, and loads the URL, hiding the
 * progress view when a page finishes. The back, forward and refresh buttons drive the web view's
 * history, and the activity is registered with the network feature blocker only between onResume
 * and onPause.
 */
package com.braneto.android.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;

import com.braneto.android.R;
import com.braneto.android.base.BublBaseActivity;
import com.braneto.android.languageHelper.LanguageHelper;
import com.braneto.android.util.NetworkFeatureBlocker;

/**
 * Activity to display webview that loads a given url.
 */
public class WebViewActivity extends BublBaseActivity {

    /**
     * Intent extra key under which openWebViewActivity stores the URL and onCreate reads it back.
     */
    public static final String EXTRA_URL = "com.braneto.EXTRA_URL";

    WebView webView;

    View progressView;

    public static void openWebViewActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        // The suffix is appended to the URL as given, so a URL ending in "/help" becomes
        // ".../help/zh-cn".
        if (LanguageHelper.isLanguageCn(context)) {
            url = url + "/zh-cn";
        }
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        // Must follow setContentView so the views can be found, and come before webView is used
        // below.
        ButterKnife.inject(this);
        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        setTitle(title);
        String url = getIntent().getStringExtra(EXTRA_URL);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page load, including back, forward and refresh
                // navigations; once hidden, the progress view stays hidden.
                progressView.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkFeatureBlocker.registerActivityToFeatureBlocker(this);
    }

    @Override
    protected void onPause() {
        NetworkFeatureBlocker.unregisterActivityFromFeatureBlocker();
        super.onPause();
    }

    /**
     * Steps back through the web view history, and closes the activity once there is no history
     * left.
     */
    void back() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    void forward() {
        webView.goForward();
    }

    void refresh() {
        webView.reload();
    }
}
