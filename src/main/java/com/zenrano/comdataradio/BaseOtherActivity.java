/*
 * Adds a coloured header bar to secondary screens, with a back button, an optional drawer button
 * and extra action buttons. A subclass calls initHeader from its init(). The add*Button helpers
 * each inflate one button layout into header_container, so every call appends another button.
 */
package com.zenrano.comdataradio;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity()
public abstract class BaseOtherActivity extends BaseActivity {

	@ViewById
	protected LinearLayout header_bg;

	@ViewById
	protected ImageButton btn_retour;
	
	@ViewById
	protected ImageButton btn_slidingmenu;

	@ViewById
	protected FrameLayout header_container;

	@ViewById
	protected TextView titre_header;

	/**
	 * Both colours go through Color.parseColor and so must be colour strings such as "#RRGGBB".
	 * The drawer button is added only in themes "2" and "3", and only when dontshowmenu is false.
	 */
	protected void initHeader(String headerColor, String headerTextColor, String titre, boolean dontshowmenu) {
		header_bg.setBackgroundColor(Color.parseColor(headerColor));
		titre_header.setTextColor(Color.parseColor(headerTextColor));
		titre_header.setText(titre);
		if ((themeGeneral.equals("2") || themeGeneral.equals("3")) && !dontshowmenu)
			addMenuButton();
	}

	protected void addRefreshButton() {
		LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		// Passing false for attachToRoot still lets the button take its layout params from
		// header_container; addView then attaches it.
		View button = inflater.inflate(R.layout.button_refresh, header_container, false);
		header_container.addView(button);
	}
	
	/**
	 * Swaps the back button for the drawer button in the same header place; the back button is
	 * only made invisible, so its space stays reserved.
	 */
	protected void addMenuButton() {
		btn_retour.setVisibility(View.INVISIBLE);
		btn_slidingmenu.setVisibility(View.VISIBLE);
		btn_slidingmenu.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	        	BaseOtherActivity.super.showMenu();
	        }
		});
	}

	protected void addShareButton() {
		LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		View button = inflater.inflate(R.layout.button_share, header_container, false);
		header_container.addView(button);
	}

	protected void addComposeButton() {
		LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		View button = inflater.inflate(R.layout.button_compose, header_container, false);
		header_container.addView(button);
	}

	protected void addListeReveilButton() {
		LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		View button = inflater.inflate(R.layout.button_liste, header_container, false);
		header_container.addView(button);
	}

	protected void addAjoutReveilButton() {
		LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		View button = inflater.inflate(R.layout.button_plus, header_container, false);
		header_container.addView(button);
	}

	@Click
	protected void btn_retour() {
		finish();
	}
}
