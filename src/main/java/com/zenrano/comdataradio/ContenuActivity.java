/*
 * Shows a web page for a "site" tab inside a WebView, with pull-to-refresh. The extras arrive from
 * MenuItemAdapter.onClick, which passes every tab property except the stream list, plus the tab
 * index as "idonglet".
 */
package com.zenrano.comdataradio;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_contenu)
public class ContenuActivity extends BaseOtherActivity {

	@ViewById
	protected WebView webview;

	@Extra
	protected String titre;

	@Extra
	protected String headerTextColor;

	@Extra
	protected String headerColor;

	/**
	 * The page address; loaded once at the end of init.
	 */
	@Extra
	protected String link;

	@Extra
	protected int idonglet;

	@ViewById
	SwipeRefreshLayout swipeContainer;
	
	@Override
	@AfterViews
	protected void init() {
		super.initHeader(headerColor, headerTextColor, titre, false);
		// Makes the left menu highlight this tab's row.
		currentItem = idonglet;

		// Pulling down reloads the current page; the WebViewClient then drives the spinner.
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				webview.reload();
			}
		});

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setBuiltInZoomControls(true);
		// The refresh spinner shows while a page loads and is cleared when loading finishes or
		// fails, so it never stays on after an error.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
				swipeContainer.setRefreshing(true);
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				swipeContainer.setRefreshing(false);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				swipeContainer.setRefreshing(false);
			}
		});
		webview.loadUrl(link);
	}

	@Override
	protected void shareOnFacebook() {

	}
}
