package com.zenrano.comdataradio;

import org.androidannotations.annotations.EActivity;

/**
 * The app maker's information screen, opened by the players' info button: the header with back
 * (in the menu's colours) over a short text.
 */
@EActivity(R.layout.activity_zenrano_informations)
public class ZenranoInformationsActivity extends BaseOtherActivity {

    @Override
    protected void init() {
        initHeader((String) AppConfig.getInstance(this).properties.get("menuBackgroundColor"), menuColor,
                getString(R.string.zenrano_infos_titre), true);
    }

    /**
     * No sharing on this screen.
     */
    @Override
    protected void shareOnFacebook() {
    }
}
