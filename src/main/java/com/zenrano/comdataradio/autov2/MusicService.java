/*
 * Serves the radio streams through one media session and one MediaPlayer. onCreate loads the
 * catalogue from MusicProvider and publishes the session token. SessionCallback turns controller
 * commands into jouer, a pause or relacherLecteur, and each change of state is published through
 * setEtat. mFluxId and mMediaPlayer are shared by the session callbacks, the player listeners and
 * the track poll. TitreEnCoursTask copies the stream id when it is built, and its reply is kept
 * only if that id still matches mFluxId.
 */
package com.zenrano.comdataradio.autov2;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.zenrano.comdataradio.AppConfig;
import com.zenrano.comdataradio.R;
import com.zenrano.comdataradio.autov2.model.MusicProvider;
import com.zenrano.comdataradio.autov2.utils.LogHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Plays the radio's streams for the players through a media session (play a stream by its media
 * id, pause, stop) and lists them to media browsers. While a stream plays, its current track is
 * asked from the account API at once and then every 20 s, and written to the CURRENT_TRACK
 * preferences (CURRENT_METADATA) when it changes; the players listen to them.
 */
public class MusicService extends MediaBrowserServiceCompat {

    /**
     * The class's simple name, which is also the session's tag.
     */
    private static final String TAG = LogHelper.makeLogTag(MusicService.class);

    /**
     * onGetRoot hands this id to every client, and onLoadChildren lists radios only under it.
     */
    private static final String MEDIA_ID_ROOT = "__ROOT__";

    /**
     * Milliseconds between two current-track requests: 20000 ms is 20 s.
     */
    private static final long DELAI_TITRE_EN_COURS = 20000;

    private MediaSessionCompat mSession;

    /**
     * Holds at most one player at a time and is null when none is loaded. jouer releases the old
     * player before creating the next one.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Filled asynchronously, so getRadio returns null until a load has finished.
     */
    private MusicProvider mMusicProvider;

    /** Media id of the stream last asked to play. */
    private String mFluxId;

    /**
     * Posts to the main looper, so each poll run reads mFluxId on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Each run starts a request for mFluxId as it stands at that moment, then re-posts itself. The
     * loop only ends when relacherLecteur or onPause removes it.
     */
    private final Runnable mTitreEnCours = new Runnable() {
        @Override
        public void run() {
            // The thread pool, rather than AsyncTask's default serial executor, keeps a slow
            // request from holding back later ones.
            new TitreEnCoursTask(mFluxId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Re-posted right after the request starts, not after its reply, so requests go out
            // every 20 s however long the replies take.
            mHandler.postDelayed(this, DELAI_TITRE_EN_COURS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mMusicProvider = new MusicProvider(this);
        // Loads the radio list at once so getRadio can answer a play command. With a null callback
        // the result is only stored.
        mMusicProvider.retrieveMediaAsync(null);
        mSession = new MediaSessionCompat(this, TAG);
        mSession.setCallback(new SessionCallback());
        // A first state is published before the token, so a controller that connects sees
        // STATE_NONE with play and stop available.
        setEtat(PlaybackStateCompat.STATE_NONE, null);
        setSessionToken(mSession.getSessionToken());
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root with no extras; the package name and uid are not
        // checked.
        return new BrowserRoot(MEDIA_ID_ROOT, null);
    }

    /** The root's children are the radios, each playable. */
    @Override
    public void onLoadChildren(@NonNull String parentMediaId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // Any id other than the root has no children, so an empty list is sent at once.
        if (!MEDIA_ID_ROOT.equals(parentMediaId)) {
            result.sendResult(items);
            return;
        }
        // detach lets the result be sent later from the callback. MediaBrowserServiceCompat throws
        // if onLoadChildren returns without either sending or detaching.
        result.detach();
        // The list is reloaded on each browse. If the load fails, radios becomes empty and an
        // empty result is still sent.
        mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                for (MediaMetadataCompat radio : mMusicProvider.getAllRadios()) {
                    items.add(new MediaBrowserCompat.MediaItem(radio.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                }
                result.sendResult(items);
            }
        });
    }

    @Override
    public void onDestroy() {
        relacherLecteur();
        mSession.release();
        super.onDestroy();
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {

        /** Plays the URL given under "__SOURCE__" in extras, else the stream's own URL. */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // A null extras bundle counts as no override.
            String source = extras == null ? null : extras.getString(MusicProvider.CUSTOM_METADATA_TRACK_SOURCE);
            if (source == null) {
                MediaMetadataCompat radio = mMusicProvider.getRadio(mediaId);
                if (radio == null) {
                    // Reached for an unknown id, and also before the catalogue has loaded. The
                    // session moves to STATE_ERROR with the id in the message.
                    erreur(getString(R.string.flux_inconnu, mediaId));
                    return;
                }
                source = radio.getString(MusicProvider.CUSTOM_METADATA_TRACK_SOURCE);
            }
            jouer(mediaId, source);
        }

        @Override
        public void onPause() {
            // Only a playing player is paused. It keeps its stream, and the poll stops so no track
            // is stored while paused.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mHandler.removeCallbacks(mTitreEnCours);
                mMediaPlayer.pause();
            } else {
                // Still buffering: nothing to pause, the stream is dropped
                relacherLecteur();
            }
            // Reported as paused in both branches, even when the stream was dropped.
            setEtat(PlaybackStateCompat.STATE_PAUSED, null);
        }

        @Override
        public void onStop() {
            relacherLecteur();
            // The reverse of the setActive(true) call in jouer.
            mSession.setActive(false);
            setEtat(PlaybackStateCompat.STATE_STOPPED, null);
        }
    }

    /**
     * Replaces any current player with a new one for url under fluxId. The release comes first,
     * and it also stops the poll for the old stream. fluxId is set next, so replies still on their
     * way for the old stream are dropped. The state stays BUFFERING until onPrepared starts
     * playback, sets PLAYING and starts the poll at once.
     */
    private void jouer(String fluxId, String url) {
        relacherLecteur();
        mFluxId = fluxId;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setEtat(PlaybackStateCompat.STATE_PLAYING, null);
                mHandler.post(mTitreEnCours);
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                erreur(getString(R.string.lecture_impossible, what + ", " + extra));
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The stream has ended
                relacherLecteur();
                setEtat(PlaybackStateCompat.STATE_STOPPED, null);
            }
        });
        try {
            // setDataSource rejects some sources at once. Errors found while preparing come
            // through onError instead.
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            erreur(getString(R.string.lecture_impossible, e));
            // Returns before the session is activated; erreur has already released the player and
            // set STATE_ERROR.
            return;
        }
        mSession.setActive(true);
        setEtat(PlaybackStateCompat.STATE_BUFFERING, null);
    }

    /**
     * Logs the message, drops the player and publishes STATE_ERROR with the message as its error
     * text. Used for unknown streams, setDataSource failures and player errors.
     */
    private void erreur(String message) {
        LogHelper.e(TAG, message);
        relacherLecteur();
        setEtat(PlaybackStateCompat.STATE_ERROR, message);
    }

    /**
     * Can be called repeatedly. With no player, it only removes the pending poll.
     */
    private void relacherLecteur() {
        mHandler.removeCallbacks(mTitreEnCours);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Play-from-id and stop are always offered, and pause only while playing or buffering. The
     * position is reported as unknown and the speed as 1. For example, STATE_PAUSED gives the
     * actions PLAY_FROM_MEDIA_ID|STOP.
     */
    private void setEtat(int etat, String messageErreur) {
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_STOP;
        if (etat == PlaybackStateCompat.STATE_PLAYING || etat == PlaybackStateCompat.STATE_BUFFERING) {
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        }
        PlaybackStateCompat.Builder etatLecture = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(etat, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        if (messageErreur != null) {
            // Only calls that pass a message, which come from erreur, attach it, with the generic
            // error code.
            etatLecture.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, messageErreur);
        }
        mSession.setPlaybackState(etatLecture.build());
    }

    /**
     * Asks the account API (getcurrenttitle) for the track playing on a stream and writes it to
     * CURRENT_TRACK when it differs from the one stored there.
     */
    private class TitreEnCoursTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * The stream this request was made for, compared with mFluxId when the reply arrives.
         */
        private final String fluxId;

        TitreEnCoursTask(String fluxId) {
            this.fluxId = fluxId;
        }

        @Override
        protected JSONObject doInBackground(Void... rien) {
            try {
                URL url = new URL(getString(R.string.API_RK_ACCOUNTS_URL) + "getcurrenttitle?appid="
                        + AppConfig.getInstance(MusicService.this).properties.get("idapplications")
                        + "&app=android&apikey=" + getString(R.string.API_RK_ACCOUNTS_KEY)
                        + "&flux_id=" + URLEncoder.encode(fluxId, "UTF-8"));
                // The cast requires the account API URL to be https. An http URL throws
                // ClassCastException, which the catch below handles.
                HttpsURLConnection connexion = (HttpsURLConnection) url.openConnection();
                StringBuilder reponse = new StringBuilder();
                try {
                    BufferedReader lecteur = new BufferedReader(new InputStreamReader(connexion.getInputStream(), "UTF-8"));
                    String ligne;
                    while ((ligne = lecteur.readLine()) != null) {
                        // Lines are joined with no separator before parsing.
                        reponse.append(ligne);
                    }
                    lecteur.close();
                } finally {
                    connexion.disconnect();
                }
                // The reply must hold a "results" object with "title" and "artist". If either is
                // missing, this round stores nothing.
                JSONObject resultat = new JSONObject(reponse.toString()).getJSONObject("results");
                JSONObject metadata = new JSONObject();
                metadata.put("CURRENT_TITLE", resultat.getString("title"));
                metadata.put("CURRENT_ARTIST", resultat.getString("artist"));
                // The image is optional: if it is absent, a JSON null (read as "null") or empty,
                // CURRENT_COVER is left out.
                String pochette = resultat.optString("image", "null");
                if (!pochette.equals("null") && !pochette.isEmpty()) {
                    metadata.put("CURRENT_COVER", pochette);
                }
                return metadata;
            } catch (Exception e) {
                LogHelper.e(TAG, e, "getcurrenttitle failed for stream ", fluxId);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject metadata) {
            // A reply for a stream that is no longer the one chosen is dropped
            if (metadata != null && fluxId.equals(mFluxId)) {
                SharedPreferences prefs = getSharedPreferences("CURRENT_TRACK", MODE_PRIVATE);
                String titreEnCours = metadata.toString();
                // Compared as JSON text and written only on a change, so CURRENT_TRACK listeners
                // hear once per new track instead of on every poll.
                if (!titreEnCours.equals(prefs.getString("CURRENT_METADATA", null))) {
                    prefs.edit().putString("CURRENT_METADATA", titreEnCours).apply();
                }
            }
        }
    }
}
