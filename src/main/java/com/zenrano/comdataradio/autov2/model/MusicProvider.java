package com.zenrano.comdataradio.autov2.model;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.media.MediaMetadataCompat;

import com.zenrano.comdataradio.AppConfig;
import com.zenrano.comdataradio.autov2.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The streams of the config's radio tab as MediaMetadataCompat, in the config's order: media id =
 * the stream's id, title = its name, album art = its logo (empty when it has none), and its URL
 * under "__SOURCE__".
 */
public class MusicProvider {

    private static final String TAG = LogHelper.makeLogTag(MusicProvider.class);

    /** Key of the stream URL to play in a radio's metadata. */
    public static final String CUSTOM_METADATA_TRACK_SOURCE = "__SOURCE__";

    public interface Callback {
        void onMusicCatalogReady(boolean success);
    }

    private final Context context;

    private List<MediaMetadataCompat> radios = new ArrayList<>();

    public MusicProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Reads the streams off the main thread, then calls the callback on the main thread; success
     * is false when the config has no stream.
     */
    public void retrieveMediaAsync(final Callback callback) {
        new AsyncTask<Void, Void, List<MediaMetadataCompat>>() {
            @Override
            protected List<MediaMetadataCompat> doInBackground(Void... rien) {
                return lireRadios();
            }

            @Override
            protected void onPostExecute(List<MediaMetadataCompat> lues) {
                radios = lues;
                if (callback != null) {
                    callback.onMusicCatalogReady(!lues.isEmpty());
                }
            }
        }.execute();
    }

    public MediaMetadataCompat getMainRadio() {
        return radios.isEmpty() ? null : radios.get(0);
    }

    public List<MediaMetadataCompat> getAllRadios() {
        return radios;
    }

    /** The radio of that media id, null when unknown. */
    public MediaMetadataCompat getRadio(String mediaId) {
        for (MediaMetadataCompat radio : radios) {
            if (radio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).equals(mediaId)) {
                return radio;
            }
        }
        return null;
    }

    private List<MediaMetadataCompat> lireRadios() {
        List<MediaMetadataCompat> lues = new ArrayList<>();
        try {
            List<Map<String, Object>> onglets = (List<Map<String, Object>>) AppConfig.getInstance(context).properties.get("onglets");
            for (Map<String, Object> onglet : onglets) {
                if ("radio".equals(onglet.get("type"))) {
                    for (Map<String, Object> flux : (List<Map<String, Object>>) onglet.get("flux")) {
                        Object logo = flux.get("logoappfield");
                        lues.add(new MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(flux.get("id")))
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, String.valueOf(flux.get("nomFlux")))
                                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, logo == null ? ""
                                        : "android.resource://" + context.getPackageName() + "/drawable/" + logo + ".png")
                                .putString(CUSTOM_METADATA_TRACK_SOURCE, String.valueOf(flux.get("urlFlux")))
                                .build());
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // No config, or a radio tab without streams
            LogHelper.e(TAG, e, "no radio streams in the config");
        }
        return lues;
    }
}
