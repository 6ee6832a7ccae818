/*
 * Fetches text from the back end with HTTP GET. getStatus and getPlist each build a URL from the
 * webservices_url resource, a path and the application id, and hand it to lire, which returns the
 * whole body. Both turn any exception into a printed stack trace and a null result, so callers
 * must check for null.
 */
package com.zenrano.comdataradio;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls to the radio's back end; its base URL is the string resource webservices_url.
 */
public class Webservices {

    /** The app's status ("status", "dateDerniereMaj"), null on any failure. */
    public static Map<String, String> getStatus(String idapplications, Context context) {
        try {
            // The whole body must be a single JSON object. A body that is not one, or any network
            // error, ends in the catch below.
            JSONObject json = new JSONObject(lire(context.getString(R.string.webservices_url) + "api/application/status/" + idapplications));
            Map<String, String> infos = new HashMap<>();
            Iterator<String> cles = json.keys();
            while (cles.hasNext()) {
                String cle = cles.next();
                // getString also turns number and boolean values into their text, so the map holds
                // only Strings.
                infos.put(cle, json.getString(cle));
            }
            return infos;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The app's config plist as XML text, null on any failure. */
    public static String getPlist(String idapplications, Context context) {
        try {
            return lire(context.getString(R.string.webservices_url) + "api/application/plist/" + idapplications);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the body of a GET on adresse as UTF-8 text, with every line, the last included,
     * ending in '\n'. Failures propagate as IOException, including an HTTP error status, which
     * makes getInputStream throw.
     */
    private static String lire(String adresse) throws IOException {
        HttpURLConnection connexion = (HttpURLConnection) new URL(adresse).openConnection();
        try {
            BufferedReader lecteur = new BufferedReader(new InputStreamReader(connexion.getInputStream(), "UTF-8"));
            StringBuilder texte = new StringBuilder();
            String ligne;
            while ((ligne = lecteur.readLine()) != null) {
                texte.append(ligne).append('\n');
            }
            lecteur.close();
            return texte.toString();
        } finally {
            // Runs whether reading succeeded or threw.
            connexion.disconnect();
        }
    }
}
