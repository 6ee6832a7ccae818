package com.zenrano.comdataradio;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * Small display helpers.
 */
public class Utils {

    /** The screen size in pixels, under "width" and "height". */
    public static Map<String, Integer> getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Map<String, Integer> taille = new HashMap<>();
        taille.put("width", metrics.widthPixels);
        taille.put("height", metrics.heightPixels);
        return taille;
    }
}
