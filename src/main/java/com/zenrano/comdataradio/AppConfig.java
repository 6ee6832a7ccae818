package com.zenrano.comdataradio;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

/**
 * Configuration of the app: the plist sent by the back end, kept in the app's files, and the
 * images it names (the app's drawables of the same name).
 */
public class AppConfig {

    private static final String FICHIER_CONFIG = "config.plist";

    private static AppConfig instance;

    private final Context context;

    /** The config plist; null until one has been stored. */
    public Map<String, Object> properties;

    /** get(name) gives the app's drawable of that name, null for an unknown name. */
    public final Map<String, Drawable> images = new HashMap<String, Drawable>() {
        @Override
        public Drawable get(Object nom) {
            if (nom == null) {
                return null;
            }
            int id = context.getResources().getIdentifier(nom.toString(), "drawable", context.getPackageName());
            return id == 0 ? null : context.getDrawable(id);
        }
    };

    private AppConfig(Context context) {
        this.context = context;
        try {
            properties = Plist.fromXml(lireFichier());
        } catch (Exception e) {
            // No stored config yet: properties stays null
        }
    }

    /**
     * The app's config, read from the stored plist on first use (and again for another
     * application context).
     */
    public static synchronized AppConfig getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new AppConfig(application);
        }
        return instance;
    }

    /**
     * Stores the plist received from the back end and replaces the config; false when the text is
     * missing or unreadable, the config then staying as it was.
     */
    public synchronized boolean storePlist(String plistXml) {
        if (plistXml == null) {
            return false;
        }
        try {
            Map<String, Object> nouvelles = Plist.fromXml(plistXml);
            FileOutputStream sortie = context.openFileOutput(FICHIER_CONFIG, Context.MODE_PRIVATE);
            try {
                sortie.write(plistXml.getBytes("UTF-8"));
            } finally {
                sortie.close();
            }
            properties = nouvelles;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The first tab of the config. */
    public MenuItem getFirstOnglet() {
        List<Map<String, Object>> onglets = (List<Map<String, Object>>) properties.get("onglets");
        return new MenuItem(onglets.get(0));
    }

    private String lireFichier() throws IOException {
        FileInputStream entree = context.openFileInput(FICHIER_CONFIG);
        try {
            ByteArrayOutputStream contenu = new ByteArrayOutputStream();
            byte[] tampon = new byte[8192];
            int lus;
            while ((lus = entree.read(tampon)) != -1) {
                contenu.write(tampon, 0, lus);
            }
            return contenu.toString("UTF-8");
        } finally {
            entree.close();
        }
    }
}
