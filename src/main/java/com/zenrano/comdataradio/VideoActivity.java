package com.zenrano.comdataradio;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.ViewById;

/**
 * Plays the YouTube video at the "idyoutube" extra (the feed item's urlyoutube) full screen in a
 * WebView. While it is open, "RSSPlay" is 1 in the "flux_info" preferences, so a playing radio
 * pauses; it goes back to 0 when the screen closes.
 */
@Fullscreen
@EActivity(R.layout.activity_video)
public class VideoActivity extends Activity {

    @Extra
    protected String idyoutube;

    @ViewById
    protected WebView webview;

    @AfterViews
    protected void init() {
        getSharedPreferences("flux_info", MODE_PRIVATE).edit().putInt("RSSPlay", 1).apply();
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl(idyoutube);
    }

    @Override
    protected void onDestroy() {
        webview.destroy();
        getSharedPreferences("flux_info", MODE_PRIVATE).edit().putInt("RSSPlay", 0).apply();
        super.onDestroy();
    }
}
