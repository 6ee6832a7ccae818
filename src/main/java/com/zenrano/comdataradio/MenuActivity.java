package com.zenrano.comdataradio;

import android.graphics.Color;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.EActivity;

/**
 * Theme 1's menu: the config's tabs in the rows of the themes 2 and 3 drawer; a tap on a row opens
 * that tab's screen.
 */
@EActivity(R.layout.activity_menu)
public class MenuActivity extends BaseOtherActivity {

    @Override
    protected void init() {
        Map<String, Object> config = AppConfig.getInstance(this).properties;
        String menuBackgroundColor = (String) config.get("menuBackgroundColor");
        super.initHeader(menuBackgroundColor, menuColor, (String) config.get("nomRadio"), true);
        menu_liste.setBackgroundColor(Color.parseColor(menuBackgroundColor));
        menu_liste.setAdapter(new MenuItemAdapter(this, R.layout.menu_item, (List<Map<String, Object>>) config.get("onglets")));
    }

    @Override
    protected void shareOnFacebook() {
    }
}
