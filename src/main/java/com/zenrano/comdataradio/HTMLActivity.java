package com.zenrano.comdataradio;

import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * HTML page: the tab's HTML text in a WebView under the header.
 */
@EActivity(R.layout.activity_contenu)
public class HTMLActivity extends BaseOtherActivity {
    @Extra
    protected String headerColor;

    @Extra
    protected String headerTextColor;

    @Extra
    protected String titre;

    @Extra
    protected String html;

    @Extra
    protected int idonglet;

    @ViewById
    protected WebView webview;

    @ViewById
    protected SwipeRefreshLayout swipeContainer;

    @Override
    protected void init() {
        super.initHeader(headerColor, headerTextColor, titre, false);
        currentItem = idonglet;
        // The text comes with the tab, so there is nothing to reload.
        swipeContainer.setEnabled(false);
        webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * No sharing on this screen.
     */
    @Override
    protected void shareOnFacebook() {
    }
}
