/*
 * Builds the shared shell of every screen: the content area, a left drawer listing the app's tabs
 * and a right drawer shown only when the radio tab has two or more streams. Once the views are
 * bound, initActivity reads theme, colours, images and tabs from AppConfig, sets up both drawers,
 * picks the radio tab's stream list and stores its first stream in the static flux_courant. It
 * then calls the subclass's init() last. MenuItemAdapter draws one row per tab and starts the
 * matching activity, passing the tab's properties as extras, when a row is tapped.
 */
package com.zenrano.comdataradio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EActivity
public abstract class BaseActivity extends Activity {

	@ViewById
	protected ConstraintLayout mainLayout;

	@ViewById
	protected DrawerLayout drawer_layout;

	@ViewById
	protected FrameLayout left_view;

	@ViewById
	protected FrameLayout right_view;

	@ViewById
	protected RelativeLayout background_image_menu;

	@ViewById
	protected RelativeLayout background_image_flux;

	@ViewById
	protected ListView menu_liste;
	
	@ViewById
	protected ListView flux_liste;

	@ViewById
	protected FrameLayout content_frame;

	@ViewById
	protected ImageView logo_menu;

	@ViewById
	protected ImageView logo;

	@ViewById
	protected TextView nomflux;

	/**
	 * The "flux" list of the first tab whose type is "radio", filled in initActivity; one map per
	 * stream, read for "logoappfield" and "urlFlux".
	 */
	protected List<Map<String, Object>> listStreamsDetails;

	protected String menuColor;

	/**
	 * Index of the tab this screen shows; subclasses set it from their "idonglet" extra, and
	 * MenuItemAdapter shades the row with the same index.
	 */
	protected int currentItem;

	/**
	 * Static, so it is shared by every screen; each initActivity run resets it to the radio tab's
	 * first stream.
	 */
	protected static Flux flux_courant;

	protected String themeGeneral;

	/**
	 * Set to false when the first stream has no "logoappfield" entry.
	 */
	protected boolean fluxlogo = true;

	@SystemService
	protected NotificationManager notificationManager;

	protected String logoappfield;

	@AfterViews
	protected void initActivity() {
		final AppConfig config = AppConfig.getInstance(this);

		// Each tab is a map of string keys; "type", "titre", "icon" and "flux" are the keys read
		// in this class.
		final List<Map<String, Object>> onglets = (List<Map<String, Object>>) config.properties.get("onglets");
		final MenuItem first_ong = config.getFirstOnglet();
		this.themeGeneral = (String) config.properties.get("themeGeneral");
		this.menuColor = (String) config.properties.get("menuColor");
		final String menuBackgroundColor = (String) config.properties.get("menuBackgroundColor");
		if (right_view != null)
			right_view.setBackgroundColor(Color.parseColor(menuBackgroundColor));
		final String backgroundMenuAppfield = (String) config.properties.get("backgroundmenuappfield");
		final String themeMenu = (String) config.properties.get("themeMenu");

		// Themes "2" and "3" use the sliding left drawer; any other theme removes it, and showMenu
		// opens MenuActivity instead.
		if (themeGeneral.equals("2") || themeGeneral.equals("3")) {
			getWindow().setWindowAnimations(0);
			// A missing key or the text "null" both count as no logo.
			logoappfield = (String) first_ong.getConfig().get("logoappfield");
				
			if (left_view != null) {
				left_view.setBackgroundColor(Color.parseColor(menuBackgroundColor));
				if (backgroundMenuAppfield != null && backgroundMenuAppfield.length() > 0) {
					background_image_menu.setBackgroundDrawable(AppConfig.getInstance(this).images.get(backgroundMenuAppfield));
				} else {
					background_image_menu.setBackgroundDrawable(AppConfig.getInstance(this).images.get(themeMenu));
				}
				if (logoappfield != null && !"null".equals(logoappfield)) {
					logo_menu.setBackgroundDrawable(AppConfig.getInstance(this).images.get(logoappfield));
				} else {
					// With no logo image, the logo view is shrunk to 10 pixels high so the menu
					// list moves up.
					logo_menu.getLayoutParams().height = 10;
					logo_menu.requestLayout();
				}

				menu_liste.setAdapter(new MenuItemAdapter(this, R.layout.menu_item, onglets));
			}
		} else {
			if (left_view != null) {
				drawer_layout.removeView(left_view);
			}
		}

		final ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawer_layout, R.drawable.btn_retour, R.string.menuopen, R.string.menuclose) {
			@SuppressLint("NewApi")
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Shift the content along with the opening drawer
				float moveFactor;
				// The right drawer slides in from the right, so the content moves left. For
				// example, with a 300-pixel drawer half open (0.5), it moves by -150, and a left
				// drawer of the same width moves it by +150.
				if (drawerView.getId() == R.id.right_view) {
					moveFactor = right_view.getWidth() * -slideOffset;
				} else {
					moveFactor = left_view.getWidth() * slideOffset;
				}
				// Theme "3" moves the whole main layout; other themes move only the content frame.
				if (themeGeneral.equals("3") && mainLayout != null)
					mainLayout.setTranslationX(moveFactor);
				else
					content_frame.setTranslationX(moveFactor);

			}
		};
		if (drawer_layout != null)
			drawer_layout.setDrawerListener(mDrawerToggle);

		// Takes the first tab whose type is "radio". At least one tab must have that type, or
		// onglets.get runs past the end of the list.
		boolean trouve = false;
		int numOnglet = 0;
		listStreamsDetails = new ArrayList<>();
		while (!trouve) {
			final Map<String, Object> onglet = onglets.get(numOnglet);
			if (((String) onglet.get("type")).equals("radio")) {
				for (Map.Entry<String, Object> entry : onglet.entrySet()) {
					if (entry.getKey().equals("flux"))
						listStreamsDetails = (List<Map<String, Object>>) entry.getValue();
				}
				trouve = true;
			}
			numOnglet++;
		}
		// One stream needs no chooser, so the right drawer is removed; otherwise it gets the same
		// background image as the left menu.
		if (listStreamsDetails.size() < 2) {
			if (right_view != null) {
				drawer_layout.removeView(right_view);
			}
		} else {
			if (background_image_flux != null) {
				if (backgroundMenuAppfield != null && backgroundMenuAppfield.length() > 0) {
					background_image_flux.setBackground(AppConfig.getInstance(this).images.get(backgroundMenuAppfield));
				} else {
					background_image_flux.setBackground(AppConfig.getInstance(this).images.get(themeMenu));
				}
			}
		}
		// Stream 0 is read here and below, so the radio tab's "flux" list must hold at least one
		// map, and that map must have a "urlFlux" entry.
		if(listStreamsDetails.get(0).get("logoappfield") == null)
			this.fluxlogo = false;
		BaseActivity.flux_courant = new Flux(listStreamsDetails.get(0).get("urlFlux").toString());

		// Runs last, so subclasses can rely on themeGeneral, menuColor, listStreamsDetails and
		// flux_courant already being set.
		this.init();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Caches the row's child views, kept in the row's tag so recycled rows skip findViewById. The
	 * position is stored here so onClick knows which tab was tapped.
	 */
	static class ViewHolder {
		TextView titre;
		ImageView photo;
		View menu_separator;
		LinearLayout content_menu_cell;
		int position;
	}

	/**
	 * Menu rows, one per tab (the left drawer, and MenuActivity in theme 1); a tapped row opens the
	 * screen for that tab's type.
	 */
	protected class MenuItemAdapter extends ArrayAdapter<Map<String, Object>> implements View.OnClickListener {

		private final List<Map<String, Object>> onglets;
		private final int textViewLayoutId;

		public MenuItemAdapter(Context context, int textViewResourceId, List<Map<String, Object>> objects) {
			super(context, textViewResourceId, objects);
			this.onglets = objects;
			this.textViewLayoutId = textViewResourceId;
		}

		@Override
		public int getCount() {
			return onglets.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return onglets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses the row when Android passes one back, and inflates a new one only when the
			// view is null.
			AppConfig config = AppConfig.getInstance(BaseActivity.this);
			ViewHolder holder = null;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(textViewLayoutId, null);
				holder = new ViewHolder();
				holder.titre = (TextView) view.findViewById(R.id.titre);
				holder.photo = (ImageView) view.findViewById(R.id.photo);
				holder.menu_separator = view.findViewById(R.id.menu_separator);
				holder.content_menu_cell = (LinearLayout) view.findViewById(R.id.content_menu_cell);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			view.setOnClickListener(this);
			final Map<String, Object> onglet = onglets.get(position);
			final String titre = (String) onglet.get("titre");
			final String photoName = (String) onglet.get("icon") + "_theme2";
			holder.titre.setTextColor(Color.parseColor(menuColor));
			int col = Color.parseColor(menuColor);
			// The separator keeps menuColor's RGB at 30% of its alpha; for "#FF112233" the alpha
			// becomes Math.round(0.3 * 255) = 77.
			holder.menu_separator.setBackgroundColor(Color.argb(Math.round(0.3f * Color.alpha(col)), Color.red(col), Color.green(col), Color.blue(col)));
			holder.titre.setText(titre);
			holder.position = position;
			// The current tab's row gets a light 30-alpha black shade; all other rows are cleared,
			// since recycled rows may still carry it.
			if (currentItem == position) {
				holder.content_menu_cell.setBackgroundColor(Color.argb(30, 0, 0, 0));
			} else {
				holder.content_menu_cell.setBackgroundColor(Color.TRANSPARENT);
			}

			// The image map must hold the tab's icon name plus "_theme2"; the drawable is tinted
			// to menuColor with SRC_IN, keeping its shape and replacing its colours.
			final Drawable drawable = config.images.get(photoName);
			drawable.setColorFilter(Color.parseColor(menuColor), PorterDuff.Mode.SRC_IN);
			holder.photo.setImageDrawable(drawable);
			return view;
		}

		@Override
		public void onClick(View v) {
			// Reads the position saved in the tag by getView, because the same listener is set on
			// every row.
			ViewHolder holdertmp = (ViewHolder) v.getTag();
			final Integer idx = holdertmp.position;
			if (idx != null) {
				List<Map<String, Object>> onglets = (List<Map<String, Object>>) AppConfig.getInstance(BaseActivity.this).properties.get("onglets");
				Map<String, Object> bundle = onglets.get(idx);
				Intent intent;
				// Each known content type opens its own screen; any other type, such as the radio
				// tab, opens the player screen that matches the theme.
				if (bundle.get("type").equals("rss")) {
					intent = new Intent(BaseActivity.this, ActusActivity_.class);
				} else if (bundle.get("type").equals("site")) {
					intent = new Intent(BaseActivity.this, ContenuActivity_.class);
				} else if (bundle.get("type").equals("html")) {
					intent = new Intent(BaseActivity.this, HTMLActivity_.class);
				} else if (bundle.get("type").equals("dedicaces")) {
					intent = new Intent(BaseActivity.this, DedicacesActivity_.class);
				} else if (bundle.get("type").equals("dedicacesaudio")) {
					intent = new Intent(BaseActivity.this, ShoutoutActivity_.class);
				} else if (bundle.get("type").equals("livefeed")) {
					intent = new Intent(BaseActivity.this, LivefeedActivity_.class);
				} else if (bundle.get("type").equals("reveil")) {
					intent = new Intent(BaseActivity.this, RadioReveilActivity_.class);
				} else if (themeGeneral.equals("2")) {
					intent = new Intent(BaseActivity.this, LectureTheme2_.class);
				} else if (themeGeneral.equals("3")) {
					intent = new Intent(BaseActivity.this, LectureTheme3_.class);
				} else {
					intent = new Intent(BaseActivity.this, Lecture_.class);
				}
				// Every tab property except the stream list goes in as a string extra; the text
				// "null" goes in as a real null, as from the splash.
				for (final Map.Entry<String, Object> entry : bundle.entrySet()) {
					final String key = entry.getKey();
					if (!key.equals("flux")) {
						String val = String.valueOf(entry.getValue());
						if ("null".equals(val)) {
							val = null;
						}
						intent.putExtra(key, val);
					}
				}
				// The target screen sets currentItem from this index, so the menu highlights the
				// right row.
				intent.putExtra("idonglet", idx);
				startActivity(intent);
				// Closes the drawer after the new screen has been started.
				drawer_layout.closeDrawer(left_view);
			}
		}
	}

	/**
	 * Subclass setup, called at the end of initActivity once the shared fields are filled.
	 */
	protected abstract void init();

	/**
	 * In themes "2" and "3" toggles the left drawer open or shut; otherwise starts MenuActivity.
	 */
	protected void showMenu() {
		if (themeGeneral.equals("2") || themeGeneral.equals("3")) {
			if (drawer_layout.isDrawerOpen(left_view)) {
				drawer_layout.closeDrawer(left_view);
			} else {
				drawer_layout.openDrawer(left_view);
			}
		} else {
			Intent intent = new Intent(this, MenuActivity_.class);
			startActivity(intent);
		}
	}

	protected abstract void shareOnFacebook();

	/**
	 * The same handler serves both the "btn_menu" and the "menuButton" ids.
	 */
	@Click({R.id.btn_menu, R.id.menuButton})
	public void btn_menu() {
		showMenu();
	}

	/**
	 * The hardware menu key opens the menu, and the event is still passed on to Activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
