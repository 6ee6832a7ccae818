package com.zenrano.comdataradio;

import java.util.HashMap;
import java.util.Map;

/**
 * A tab ("onglet") of the config, one entry of the menu.
 */
public class MenuItem {

    private final Map<String, Object> onglet;

    public MenuItem(Map<String, Object> onglet) {
        this.onglet = onglet;
    }

    /** The tab's type: radio, rss, site, html, dedicaces, dedicacesaudio, livefeed or reveil. */
    public String getType() {
        return (String) onglet.get("type");
    }

    /** The tab's settings as text, without its stream list ("flux"). */
    public Map<String, String> getConfig() {
        Map<String, String> config = new HashMap<>();
        for (Map.Entry<String, Object> entry : onglet.entrySet()) {
            if (!entry.getKey().equals("flux")) {
                config.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return config;
    }
}
