/*
 * Runs the main radio player screen. It loads the stream catalogue asynchronously, connects a
 * media browser to MusicService and drives playback through the resulting media controller, whose
 * state callback keeps the play, stop and loading views in step. The selected stream lives in
 * activeRadio, whose __SOURCE__ entry is switched between the SD and HD URLs of the matching
 * listStreamsDetails entry before play requests. Track titles arrive from changes to the
 * CURRENT_TRACK preferences or from APIRKAsync web requests, and setTitrage fetches cover art and
 * a buy link only when the track changes. A daemon timer checks saved alarms every 30 seconds to
 * start playback, and a side drawer lists the streams for switching.
 */
package com.zenrano.comdataradio;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.flexbox.FlexboxLayout;
import com.zenrano.comdataradio.autov2.MusicService;
import com.zenrano.comdataradio.autov2.model.MusicProvider;
import com.zenrano.comdataradio.autov2.utils.LogHelper;
import com.zenrano.comdataradio.notifications.MyInstanceIDListenerService;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The option extras read with equals in init (fondTitrage, pochette, callOption, smsOption,
 * emailOption, partage, achatOption) and autoPlay must be non-null, and the color extras must be
 * strings that Color.parseColor accepts, or setup throws.
 */
@EActivity(R.layout.activity_lecture)
public class Lecture extends BaseActivity {

    private static final String TAG = LogHelper.makeLogTag(Lecture.class);

    /**
     * Delegates every check to the platform default verifier, so it accepts exactly the hosts the
     * default accepts.
     */
    static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    //////////// Elements de la vue
    @ViewById
    protected TextView titre, artiste, nomflux;

    @ViewById
    protected RelativeLayout layout_titrage;

    @ViewById
    protected ImageButton playButton, bouton_hd, btn_vide, streamButton, btn_envoyer_sms_mini, btn_envoyer_email_mini, btn_appeler_mini, btn_zenrano_infos;

    @ViewById
    protected Button btn_partager, btn_achat;

    @ViewById
    protected ProgressBar loader;

    @ViewById
    protected LinearLayout pochettecontainer;

    @ViewById
    protected FrameLayout logo_layout, bottom_color;

    @ViewById
    protected LinearLayout background_image, background_color;

    @ViewById
    protected ImageView logo, pochetteview;

    @ViewById
    protected SeekBar volume;

    @ViewById
    protected FlexboxLayout layout_contact_flux;

    /**
     * Mirrors the last PLAYING or STOPPED/PAUSED state reported by the controller callback. The
     * alarm checks, the RSS listener, autoplay and volume key syncing all read it, and buffering
     * or error states leave it at its previous value.
     */
    protected boolean isPlaying = false;


    //////////// CONFIGURATION
    @Extra
    protected String phoneNumber, smsNumber, emailAddress, theme, boutonPlay, callOption, smsOption, backgroundappfield, logoappfield, backgroundiphone5appfield, emailOption, partage, achatOption, sliderColor, pochette, autoPlay, itunesId, marqueBlancheOption, fondTitrage, nomColor, pochettedefaut,backgroundColor, bottomColor, artistLabelColor, titleLabelColor, backgroundiphoneXappfield;

    @Extra
    protected int idonglet;

    /**
     * Built in init; supplies the main radio and the full radio list, which the drawer adapter
     * pairs by position with listStreamsDetails.
     */
    private MusicProvider mMusicProvider;

    /**
     * Maps controller playback states onto the play button, the spinner and the btn_vide
     * placeholder. The button image key is the state prefix plus boutonPlay, so a boutonPlay of 2
     * while playing would look up stop2.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
                    switch(state.getState()){
                        case PlaybackStateCompat.STATE_PLAYING:
                            isPlaying = true;
                            loader.setVisibility(View.INVISIBLE);
                            btn_vide.setVisibility(View.INVISIBLE);
                            playButton.setVisibility(View.VISIBLE);
                            playButton.setBackground(AppConfig.getInstance(Lecture.this).images.get("stop"+boutonPlay));
                            break;
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_PAUSED:
                            isPlaying = false;
                            loader.setVisibility(View.INVISIBLE);
                            btn_vide.setVisibility(View.INVISIBLE);
                            playButton.setVisibility(View.VISIBLE);
                            playButton.setBackground(AppConfig.getInstance(Lecture.this).images.get("play"+boutonPlay));
                            break;
                        // Buffering only swaps the views and keeps isPlaying as it was, so a tap
                        // during buffering still reaches playButton, which pauses in this state.
                        case PlaybackStateCompat.STATE_BUFFERING:
                            loader.setVisibility(View.VISIBLE);
                            btn_vide.setVisibility(View.VISIBLE);
                            playButton.setVisibility(View.INVISIBLE);
                            break;
                        // Errors leave the views and isPlaying as they were; the message is only
                        // logged and shown.
                        case PlaybackStateCompat.STATE_ERROR:
                            LogHelper.e(TAG, "error playbackstate: ", state.getErrorMessage());
                            Toast.makeText(Lecture.this, state.getErrorMessage(), Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            };

    /**
     * Once the browser reaches MusicService, its session token is used to create and attach the
     * media controller; until then playButton and btn_vide find no controller and do nothing.
     */
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            LogHelper.d(TAG, "onConnected");
            try {
                connectToSession(mMediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                LogHelper.e(TAG, e, "could not connect media controller");
            }
        }
    };

    /**
     * The selected stream. Its metadata Bundle, including the __SOURCE__ URL set by setQuality, is
     * what play requests send. It stays null until the catalogue callback runs initMainRadio.
     */
    private MediaMetadataCompat activeRadio;

    private MediaBrowserCompat mMediaBrowser;

    //////////// MISC
    private SharedPreferences prefCurrentTrack;
    /**
     * Reacts to the CURRENT_TRACK preferences by parsing the CURRENT_METADATA JSON into a Song for
     * setTitrage.
     */
    SharedPreferences.OnSharedPreferenceChangeListener currentTrackListener;
    private SharedPreferences preferences;
    private SharedPreferences.OnSharedPreferenceChangeListener sharedListener;
    /**
     * Drawable shown by changePochetteCourante; null skips the update.
     */
    private Drawable pochetteCourante;
    /**
     * Passed to the share dialog as the image when non-null; setPochetteDefaut clears it.
     */
    private Uri currentCover;
    /**
     * The track on screen. setTitrage compares new songs against it to decide whether to request a
     * cover and buy link, and APIRKAsync compares its song against it by identity before enabling
     * the buy button.
     */
    private Song titre_courant;
    @SystemService
    protected AudioManager audioManager;
    /**
     * configGenerale is the shared AppConfig property map; stream_for_HD is the listStreamsDetails
     * entry for the selected stream, holding id, urlFlux and the optional urlFluxHD.
     */
    private Map<String, Object> configGenerale, stream_for_HD;
    /**
     * modeAuto picks HD on Wi-Fi until the HD button is pressed; after that, isHD fixes the choice
     * for later stream switches.
     */
    private boolean modeAuto, isHD;
    ShareDialog shareDialog;
    private Timer timer_reveil;
    /**
     * The HD button width from the layout, restored when a stream has an HD URL after an earlier
     * one set the width to 0.
     */
    protected int initialHDWidth;

    /**
     * Configures views from the extras and AppConfig, starts the catalogue load and the media
     * browser connection, schedules the alarm timer and registers both preference listeners.
     */
    @Override
    protected void init() {

        (new MyInstanceIDListenerService()).sendFirebaseTokenWhenReady(this);

        currentItem = idonglet;

        mMusicProvider = new MusicProvider(this);

        // initMainRadio and initRightPanel run whatever the success flag says, since it is not
        // checked.
        mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                initMainRadio();
                initRightPanel();
            }
        });

        // The connection callback attaches the media controller once the browser has connected.
        mMediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), mConnectionCallback, null);
        mMediaBrowser.connect();

        pochetteCourante = null;

        // An empty Song gives setTitrage something to compare against before any track is known.
        titre_courant = new Song();

        configGenerale = AppConfig.getInstance(Lecture.this).properties;

        // Statistics start only when statsOption is YES and the provider is flurry; both
        // properties must exist, or equals throws on null.
        if(configGenerale.get("statsOption").equals("YES")){
            if(configGenerale.get("statsProvider").equals("flurry")) {
                new FlurryAgent.Builder()
                        .withLogEnabled(false)
                        .build(Lecture.this, (String) configGenerale.get("flurryApiKey"));
            }
        }

        background_color.setBackgroundColor(Color.parseColor(backgroundColor));
        bottom_color.setBackgroundColor(Color.parseColor(bottomColor));
        artiste.setTextColor(Color.parseColor(artistLabelColor));
        titre.setTextColor(Color.parseColor(titleLabelColor));

        // Button images come from AppConfig by key, such as play plus boutonPlay. btn_vide gets
        // the vide image and stands in for the play button while buffering.
        playButton.setBackground(AppConfig.getInstance(Lecture.this).images.get("play"+boutonPlay));
        btn_vide.setBackground(AppConfig.getInstance(Lecture.this).images.get("vide"+boutonPlay));
        if (fondTitrage.equals("NO")) {
            layout_titrage.setBackground(null);
        }

        // With covers enabled, the configured default cover, or the bundled default_cover, is
        // shown at once so the area is filled before any track arrives.
        if (pochette.equals("NO")) {
            pochettecontainer.setVisibility(View.INVISIBLE);
        } else {
            if (pochettedefaut != null) {
                pochetteCourante = AppConfig.getInstance(Lecture.this).images.get(pochettedefaut);
            } else {
                pochetteCourante = getResources().getDrawable(R.drawable.default_cover);
            }
            changePochetteCourante();
        }

        // A display whose height is at least twice its width (y/x is computed in integers, so
        // 2400x1080 gives 2) uses backgroundiphoneXappfield when set. Otherwise backgroundappfield
        // is used, and the theme image when neither is set.
        if(backgroundappfield != null && backgroundappfield.length() > 0)
        {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            wm.getDefaultDisplay().getRealSize(size);
            float ratio = size.y / size.x;
            if ( ratio >= 2) {
                if (backgroundiphoneXappfield != null && backgroundiphoneXappfield.length() > 0){
                    background_image.setBackground(AppConfig.getInstance(Lecture.this).images.get(backgroundiphoneXappfield));
                }
                else{
                    background_image.setBackground(AppConfig.getInstance(Lecture.this).images.get(backgroundappfield));
                }
            }
            else{
                background_image.setBackground(AppConfig.getInstance(Lecture.this).images.get(backgroundappfield));
            }
        } else{
            background_image.setBackground(AppConfig.getInstance(Lecture.this).images.get(theme));
        }

        // INVISIBLE keeps each hidden button's slot, so the remaining contact buttons keep their
        // positions.
        if (callOption.equals("NO")) {
            btn_appeler_mini.setVisibility(View.INVISIBLE);
        }

        if (smsOption.equals("NO")) {
            btn_envoyer_sms_mini.setVisibility(View.INVISIBLE);
        }

        if (emailOption.equals("NO")) {
            btn_envoyer_email_mini.setVisibility(View.INVISIBLE);
        }

        if (partage.equals("NO")) {
            btn_partager.setVisibility(View.INVISIBLE);
        }

        // The white-label flag is read from the general properties here, not from the
        // marqueBlancheOption extra.
        if(configGenerale.get("marqueBlancheOption").equals("YES")) {
            btn_zenrano_infos.setVisibility(View.INVISIBLE);
        }

        // When buying is enabled, the button starts disabled at half opacity until a buy link is
        // known for the current track.
        if (achatOption.equals("NO")) {
            btn_achat.setVisibility(View.INVISIBLE);
        } else {
            btn_achat.setEnabled(false);
            btn_achat.setAlpha(.5f);
            btn_achat.refreshDrawableState();
        }

        // Tints only the progress layer of the volume bar with sliderColor in LIGHTEN mode. The
        // casts require the progress drawable to be a LayerDrawable holding a ClipDrawable layer
        // with id R.id.progress.
        LayerDrawable layerDraw = (LayerDrawable) volume.getProgressDrawable();
        ClipDrawable progressClip = (ClipDrawable)layerDraw.findDrawableByLayerId(R.id.progress);
        progressClip.setColorFilter(Color.parseColor(sliderColor), PorterDuff.Mode.LIGHTEN);

        // The seek bar range matches the music stream's volume steps, so progress values map
        // one-to-one onto setStreamVolume.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume.setMax(maxVolume);
        volume.setProgress(currentVolume);

        // Fond noir derrière la pochette
        pochetteview.setBackgroundColor(getResources().getColor(R.color.noir));

        // The first stream is the selection until the catalogue callback or a drawer pick changes
        // it, so listStreamsDetails must hold at least one entry.
        stream_for_HD = listStreamsDetails.get(0);
        modeAuto = true;
        // Read before setFluxQuality can set the width to 0, so the original width is kept for
        // streams that have HD.
        initialHDWidth = bouton_hd.getLayoutParams().width;

        if(logoappfield != null) {
            logo.setImageDrawable(AppConfig.getInstance(Lecture.this).images.get(logoappfield));
             logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        if (listStreamsDetails.size() > 1) {
            streamButton.setVisibility(View.VISIBLE);
        }

        // Without a stream logo, fluxlogo switches the header and the drawer rows to text names.
        // When the app logo is also missing, the logo areas are removed with GONE and the name
        // gets padding instead.
        if (listStreamsDetails.get(0).get("logoappfield") == null) {
            fluxlogo = false;
            nomflux.setVisibility(View.VISIBLE);
            nomflux.setText(listStreamsDetails.get(0).get("nomFlux").toString());
            nomflux.setTextColor(Color.parseColor(nomColor));
            if(logoappfield == null){
                logo.setVisibility(View.GONE);
                logo_layout.setVisibility(View.GONE);
                nomflux.setPadding(15,15,15,15);
            }
        } else {
            logo.setImageDrawable(AppConfig.getInstance(Lecture.this).images.get(listStreamsDetails.get(0).get("logoappfield")));
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            logo.setPadding(0,10,0,0);
        }


        int initDelay = 0;
        // 30 seconds, which matches the alarm window in timerTaskReveil.
        int delaisTrenteSecondes = 30000;

        // A daemon timer does not keep the process alive; its first check runs immediately.
        timer_reveil = new Timer(true);
        timer_reveil.scheduleAtFixedRate(timerTaskReveil, initDelay, delaisTrenteSecondes);

        FacebookSdk.sdkInitialize(getApplicationContext());
        shareDialog = new ShareDialog(this);

        // Any change in flux_info while RSSPlay equals 1 stops a playing stream, because
        // playButton pauses when the state is playing or buffering.
        sharedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if(prefs.getInt("RSSPlay", 0) == 1) {
                    if (isPlaying) {
                        playButton();
                    }
                }
            }
        };

        preferences = getSharedPreferences("flux_info", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(sharedListener);

        currentTrackListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                try {
                    // A missing CURRENT_METADATA makes the JSON parse fail, so the catch resets
                    // the display to defaults. Missing keys give an empty title and artist and a
                    // null cover.
                    JSONObject metadata = new JSONObject(prefs.getString("CURRENT_METADATA",""));
                    Song song = new Song(
                        metadata.has("CURRENT_TITLE") ? metadata.getString("CURRENT_TITLE") : "",
                        metadata.has("CURRENT_ARTIST") ? metadata.getString("CURRENT_ARTIST") : "",
                        metadata.has("CURRENT_COVER") ? metadata.getString("CURRENT_COVER") : null
                    );
                    setTitrage(song);
                } catch (JSONException e) {
                    setTitrage(null);
                }
            }
        };
        prefCurrentTrack = getSharedPreferences("CURRENT_TRACK", Context.MODE_PRIVATE);
        // The clear runs before the listener is registered, so clearing leftover track data
        // triggers no title update.
        prefCurrentTrack.edit().clear().apply();
        prefCurrentTrack.registerOnSharedPreferenceChangeListener(currentTrackListener);
    }

    /**
     * Called from the catalogue callback. Points the selection at the first stream and the
     * provider's main radio, and asks the API for the current title; with a null song only flux_id
     * is sent. Then it shows the stream logo or name, picks SD or HD, and autoplays after one
     * second if requested and nothing is playing.
     */
    private void initMainRadio(){

        stream_for_HD = listStreamsDetails.get(0);

        activeRadio = mMusicProvider.getMainRadio();

        APIRKAsync getcurrenttitle = new APIRKAsync(null, String.valueOf(stream_for_HD.get("id")));

        ArrayList<String> tasks = new ArrayList<String>();
        tasks.add("getcurrenttitle");

        getcurrenttitle.execute(tasks.toArray(new String[tasks.size()]));


        // An empty ALBUM_ART_URI means there is no logo image, so the title is shown as text;
        // otherwise getDrawableFromMetadata maps the URI to an AppConfig image.
        if(activeRadio.getString("android.media.metadata.ALBUM_ART_URI").equals("")){

            fluxlogo = false;
            nomflux.setVisibility(View.VISIBLE);
            nomflux.setText(activeRadio.getString("android.media.metadata.TITLE"));
        }
        else {
            logo.setImageDrawable(getDrawableFromMetadata(activeRadio));
        }

        // Must run before any play request so that activeRadio already carries the chosen
        // __SOURCE__.
        setFluxQuality();

        if (autoPlay.equals("YES") && !isPlaying) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playButton();
                }
            }, 1000);
        }

    }


    /**
     * With a single stream, the drawer and its button are removed; otherwise the adapter lists
     * every radio from the provider.
     */
    private void initRightPanel(){
        if (listStreamsDetails.size() < 2) {
            drawer_layout.removeView(right_view);
            streamButton.setVisibility(View.INVISIBLE);
        } else {
            FluxItemAdapter adapter = new FluxItemAdapter(this ,R.layout.flux_item);
            flux_liste.setAdapter(adapter);
        }
    }

    //////////////  GESTION VOLUME

    @SeekBarProgressChange(R.id.volume)
    protected void onProgressChangeOnSeekBar(SeekBar sb, int progress) {
        // Setting progress from onKeyUp also fires this handler. The equality check skips the
        // redundant write: if the keys moved the volume to 7, setProgress(7) finds the stream
        // already at 7.
        if (progress != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        // Keeps the seek bar in step after the hardware keys change the volume. This only happens
        // while playing; when stopped, the bar is left as it is.
        if (isPlaying) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    volume.setProgress(currentVolume);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    volume.setProgress(currentVolume);
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * These toggles are marked UiThread so background callbacks can call them; disabled buttons
     * are dimmed to half opacity.
     */
    @UiThread
    protected void disableBtnAchat(){
        btn_achat.setEnabled(false);
        btn_achat.setAlpha(.5f);
    }

    @UiThread
    protected void enableBtnAchat(){
        btn_achat.setEnabled(true);
        btn_achat.setAlpha(1f);
    }

    @UiThread
    protected void disableBtnPartage(){
        btn_partager.setEnabled(false);
        btn_partager.setAlpha(.5f);
    }

    @UiThread
    protected void enableBtnPartage(){
        btn_partager.setEnabled(true);
        btn_partager.setAlpha(1f);
    }

    @UiThread
    protected void changePochetteCourante(){
        // A null drawable leaves the current image untouched.
        if (pochetteCourante != null) {
            pochetteview.setImageDrawable(pochetteCourante);
        }
    }

    @UiThread
    protected void setPochetteDefaut() {
        // Clearing the cover URL means later shares carry no image.
        currentCover = null;
        if (pochettedefaut != null) {
            pochetteCourante = AppConfig.getInstance(Lecture.this).images.get(pochettedefaut);
        } else {
            pochetteCourante = getResources().getDrawable(R.drawable.default_cover);
        }
        changePochetteCourante();
    }

    @UiThread
    protected void changeTitreCourant(){
        // A non-null track enables sharing. An artist that is null or the literal text null is not
        // written, so the previous artist text stays.
        if (titre_courant != null) {
            enableBtnPartage();
            if (titre_courant.artiste != null && !titre_courant.artiste.equals("null")) {
                artiste.setText(titre_courant.artiste);
            }
            if (titre_courant.titre != null) {
                titre.setText(titre_courant.titre);
            }
        } else {
            disableBtnPartage();
        }
    }

   /**
    * Uses the file name between the last slash and .png as the AppConfig image key, so
    * .../logos/radio1.png gives radio1. A URI without .png makes substring throw.
    */
   private Drawable getDrawableFromMetadata(MediaMetadataCompat metadata){

       String url = metadata.getString("android.media.metadata.ALBUM_ART_URI");
       url = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf(".png"));

       return AppConfig.getInstance(Lecture.this).images.get(url);
   }

    ///////////////   LECTURE DU FLUX  /////

    @Click
    @UiThread
    protected void playButton() {

        // Acts as a toggle: a playing or buffering stream is paused, and any other state plays
        // activeRadio by media id with its metadata bundle, which carries the __SOURCE__ URL.
        // Without a controller yet, the tap does nothing.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(Lecture.this);

        if(controller != null){

            if (controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING || controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_BUFFERING) {
                controller.getTransportControls().pause();
            }
            else {
                controller.getTransportControls().seekTo(Integer.MAX_VALUE);
                controller.getTransportControls().playFromMediaId(activeRadio.getString("android.media.metadata.MEDIA_ID"), activeRadio.getBundle());
            }
        }

    }

    @Click
    @UiThread
    protected void btn_vide() {
        // btn_vide is visible while buffering, so tapping it pauses a stream that is still
        // loading.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(Lecture.this);
        if (controller != null) {
            controller.getTransportControls().pause();
        }
    }

    // Bascule manuellement entre le flux HD et le flux SD
    @Click
    protected void bouton_hd() {
        // Leaving auto mode makes later setFluxQuality calls follow isHD. The toggle reads the
        // current source, so a stream on its HD URL gets isHD false and drops to SD, and the
        // reverse.
        modeAuto = false;
        isHD = !activeRadio.getString("__SOURCE__").equals(stream_for_HD.get("urlFluxHD"));
        changeQualityManual();
    }

    /**
     * Only activeRadio's metadata changes here; the new source is used on the next play request.
     * Choosing HD requires urlFluxHD in stream_for_HD, and the button has zero width for streams
     * without it.
     */
    protected void changeQualityManual() {

        if(!isHD){
            setQuality("urlFlux");
            bouton_hd.setImageResource(R.drawable.hd_off);
        }else{
            setQuality("urlFluxHD");
            bouton_hd.setImageResource(R.drawable.hd_on);
        }
    }

    /**
     * Chooses the source for stream_for_HD. With no HD URL it uses SD and gives the HD button zero
     * width; otherwise it uses HD on Wi-Fi in auto mode, or the manual isHD choice. It then sets
     * the button image from the resulting source.
     */
    protected void setFluxQuality() {

        ViewGroup.LayoutParams params = bouton_hd.getLayoutParams();

        if (stream_for_HD.get("urlFluxHD") == null) {
            setQuality("urlFlux");
            params.width = 0;
        } else {
            params.width = initialHDWidth;
            if(modeAuto) {
                if (isOnWifiNetwork()) {
                    setQuality("urlFluxHD");
                } else {
                    setQuality("urlFlux");
                }
            }else{
                if (isHD) {
                    setQuality("urlFluxHD");
                } else {
                    setQuality("urlFlux");
                }
            }
        }
        bouton_hd.setLayoutParams(params);

        // Compares against the actual source, so the image also shows off when SD was forced
        // because no HD URL exists.
        if(activeRadio.getString("__SOURCE__").equals(stream_for_HD.get("urlFluxHD"))){
            bouton_hd.setImageResource(R.drawable.hd_on);
        } else {
            bouton_hd.setImageResource(R.drawable.hd_off);
        }

        bouton_hd.setLayoutParams(params);
    }

    public void setQuality(String quality){

        // Other keys are ignored, and the chosen value must be non-null because toString is called
        // on it. MediaMetadataCompat is immutable, so a copy replaces activeRadio while the
        // drawer's streamList entry keeps its original source.
        if(quality.equals("urlFluxHD") || quality.equals("urlFlux")){

            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(activeRadio);
            builder.putString("__SOURCE__",stream_for_HD.get(quality).toString());
            activeRadio = builder.build();
        }

    }


    ///////////////   Navigation  /////
    @Click
    protected void streamButton() {
        if (drawer_layout.isDrawerOpen(right_view)) {
            drawer_layout.closeDrawer(right_view);
        } else {
            drawer_layout.openDrawer(right_view);
        }
    }

    @Click
    protected void btn_zenrano_infos() {
        Intent intent = new Intent(this, ZenranoInformationsActivity_.class);
        startActivity(intent);
    }

    /**
     * A null song resets the title, the cover and both buttons to defaults. A Song unequal to
     * titre_courant replaces it and starts one APIRKAsync for whichever of getcover and
     * getbuylinkitunes are still needed. An equal Song changes nothing, so repeated updates of the
     * same track send no requests.
     */
    private void setTitrage(Song song) {
        if (song == null) {
            titre_courant = new Song("", "", "");
            changeTitreCourant();
            setPochetteDefaut();
            disableBtnPartage();
            disableBtnAchat();
        }
        else if (!titre_courant.equals(song)) {
            titre_courant = song;
            changeTitreCourant();
            APIRKAsync getcurrenttitle = new APIRKAsync(titre_courant, String.valueOf(stream_for_HD.get("id")));
            // Pochette et lien d'achat ne sont demandés qu'au changement de morceau
            ArrayList<String> tasks = new ArrayList<String>();
            // A cover URL already in the Song is loaded directly with Ion. Without one, the API is
            // asked only when the display_covers resource is true.
            if (pochette.equals("YES") && (titre_courant != null)) {
                if (titre_courant.pochette != null && getResources().getBoolean(R.bool.display_covers)){
                    String coverUrl = titre_courant.pochette;
                    Ion.with(Lecture.this).load(coverUrl).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if(e == null) {
                                pochetteview.setImageBitmap(result);
                            }else{
                                setPochetteDefaut();
                            }
                        }
                    });
                } else {
                    if (getResources().getBoolean(R.bool.display_covers)) {
                        tasks.add("getcover");
                    } else {
                        setPochetteDefaut();
                    }
                }
            }
            // A Song that already has a buy link enables the button at once; otherwise the link is
            // requested.
            if (achatOption.equals("YES") && (titre_courant != null)) {
                if (titre_courant.lien_achat != null) {
                    enableBtnAchat();
                } else {
                    tasks.add("getbuylinkitunes");
                }
            }
            // The request runs only when at least one task was added.
            if (tasks.size() > 0) {
                getcurrenttitle.execute(tasks.toArray(new String[tasks.size()]));
            }
        }
    }

    ///////////////   PARTAGE
    public Intent findTwitterClient() {
        // Walks the package prefixes in list order and returns the first installed match, so
        // earlier entries win. A null result means none matched, and shareOnTwitter then shows
        // no_twitter.
        final String[] twitterApps = {
                "com.twitter.android",
                "com.twidroid",
                "com.handmark.tweetcaster",
                "com.thedeck.android" };
        Intent tweetIntent = new Intent();
        tweetIntent.setType("text/plain");
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(
                tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < twitterApps.length; i++) {
            for (ResolveInfo resolveInfo : list) {
                String p = resolveInfo.activityInfo.packageName;
                if (p != null && p.startsWith(twitterApps[i])) {
                    tweetIntent.setPackage(p);
                    return tweetIntent;
                }
            }
        }

        return null;
    }

    @Click
    protected void btn_partager() {
        // The index of the tapped item selects the channel, so this array's order must match the
        // switch cases.
        String shareMode[] = new String[3];
        shareMode[0] = "Facebook";
        shareMode[1] = "Twitter";
        shareMode[2] = "Email";

        AlertDialog.Builder alert = new AlertDialog.Builder(Lecture.this);
        alert.setTitle(getString(R.string.share_with));
        alert.setItems(shareMode,   new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case 0:shareOnFacebook();
                        break;
                    case 1:shareOnTwitter();
                        break;
                    case 2:shareOnMail();
                        break;
                }
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    @Override
    protected void shareOnFacebook(){

        // Nothing happens when there is no track or when the share dialog cannot show link
        // content.
        if((titre_courant != null) && (ShareDialog.canShow(ShareLinkContent.class))){
            String nomRadio = (String) configGenerale.get("nomRadio");

            ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                    .setContentTitle(nomRadio)
                    .setContentUrl(Uri.parse(configGenerale.get("urlGooglePlay").toString()))
                    .setContentDescription(String.format(getString(R.string.listening), titre_courant.toString(), nomRadio));

            if (currentCover != null) {
                builder.setImageUrl(currentCover);
            }

            ShareLinkContent content = builder.build();

            shareDialog.show(content);
        }
    }

    /**
     * The HTML body is the hello string, then the listening format filled with the track text and
     * the radio name, followed by the store URL.
     */
    private void shareOnMail(){
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        String nomRadio = (String) configGenerale.get("nomRadio");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.on_android_app), nomRadio, titre_courant.toString()));
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>"+getString(R.string.hello)+",</p><p>"+String.format(getString(R.string.listening)+" "+configGenerale.get("urlGooglePlay").toString(), titre_courant.toString(), nomRadio)+"</p>"));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.send_mail)));
    }

    private void shareOnTwitter(){
        Intent tweetIntent = findTwitterClient();
        if (tweetIntent != null) {
            tweetIntent.setType("text/plain");
            String nomRadio = (String) configGenerale.get("nomRadio");
            tweetIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.listening)+" "+configGenerale.get("urlGooglePlay").toString(), titre_courant.toString(), nomRadio));
            startActivity(tweetIntent);
        } else {
            Toast.makeText(this, getString(R.string.no_twitter), Toast.LENGTH_SHORT).show();
        }
    }

    // CONTACT
    ///////////////   SMS
    @Click(R.id.btn_envoyer_sms_mini)
    protected void sendSMS() {
        // ACTION_SENDTO with an smsto URI opens a messaging app addressed to smsNumber.
        Uri sms_uri = Uri.parse("smsto:" + smsNumber);
        Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
        startActivity(sms_intent);
    }

    ///////////////   MAIL
    @Click(R.id.btn_envoyer_email_mini)
    protected void sendMail() {
        // The chooser lets the user pick a mail app; the recipient is emailAddress and the subject
        // is left empty.
        Intent email_intent = new Intent(Intent.ACTION_SEND);
        email_intent.setType("plain/text");
        email_intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        email_intent.putExtra(Intent.EXTRA_SUBJECT, "");
        startActivity(Intent.createChooser(email_intent, getString(R.string.send_mail)));
    }

    ///////////////   CALL
    @Click(R.id.btn_appeler_mini)
    protected void sendCall() {
        // ACTION_DIAL only fills the dialer with phoneNumber; the user still places the call.
        Uri call_uri = Uri.parse("tel:" + phoneNumber);
        Intent call_intent = new Intent(Intent.ACTION_DIAL, call_uri);
        startActivity(call_intent);
    }

    ///////////////   BUY
    @Click
    protected void btn_achat() {
        // Appends the app and at parameters to the stored link, with itunesId as at, so the link
        // must already have a query string: a link ending in ?id=1 becomes ?id=1&app=itunes&at=
        // followed by itunesId.
        if (titre_courant.lien_achat != null) {
            Uri buyLink = Uri.parse(titre_courant.lien_achat+"&app=itunes&at=" + itunesId);
            Intent intent = new Intent(Intent.ACTION_VIEW, buyLink);
            startActivity(intent);
        }
    }


    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onStop() {

        super.onStop();

    }

    ///////////////   GESTION DE LA MEMOIRE DU PUJET LECTUER ET DU TIMER

    @Override
    public void onBackPressed() {

        // The dialog cannot be cancelled, so only its two buttons close it; choosing leave runs
        // quitter.
        new AlertDialog.Builder(this).setMessage(getString(R.string.leave_app)).setCancelable(false)
                .setPositiveButton(getString(R.string.leave),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                quitter();
                            }
                        }).setNegativeButton(getString(R.string.cancel), null).show();

    }

    /**
     * Disconnects from the media service, purges the timer queue, finishes the activity and then
     * ends the process with System.exit.
     */
    private void quitter() {

        mMediaBrowser.disconnect();

        try {
            if(timer_reveil != null) {
                timer_reveil.purge();
            }
            mMediaBrowser.disconnect();
        } catch (Exception ignored) {
            System.exit(0);
        }

        finish();
        System.exit(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMediaBrowser.disconnect();
        // The alarm checks, the track listeners and the playback callback end with this screen.
        timer_reveil.cancel();
        preferences.unregisterOnSharedPreferenceChangeListener(sharedListener);
        prefCurrentTrack.unregisterOnSharedPreferenceChangeListener(currentTrackListener);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(mMediaControllerCallback);
        }
    }


    ///////////////   Rafraîchit la liste des flux
    @Override
    protected void onResume(){
        // Redraws the drawer rows so the highlight matches activeRadio on return.
        super.onResume();
        flux_liste.invalidateViews();
    }

    /**
     * Only the Wi-Fi network is checked; any other connection counts as not on Wi-Fi, which
     * setFluxQuality treats as SD in auto mode.
     */
    private boolean isOnWifiNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    /**
     * A paused stream with metadata returns true; a stopped one returns false.
     */
    protected boolean shouldShowControls() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(Lecture.this);
        if (controller == null || controller.getMetadata() == null || controller.getPlaybackState() == null) {
            return false;
        }
        switch (controller.getPlaybackState().getState()) {
            case PlaybackStateCompat.STATE_ERROR:
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                return false;
            default:
                return true;
        }
    }

    /**
     * Reuses a controller already set on the activity, or otherwise creates one from the token and
     * attaches it. It then registers the state callback that drives the play views.
     */
    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(Lecture.this);
        if (controller == null) {
            controller = new MediaControllerCompat(this, token);
            MediaControllerCompat.setMediaController(this, controller);
        }
        controller.registerCallback(mMediaControllerCallback);
    }

    // Vérifie toutes les 30" si une alarme doit démarrer la lecture
    private final TimerTask timerTaskReveil = new TimerTask() {
        // Runs on the timer thread. Alarms are stored in the reveils preferences as reveil0,
        // reveil1 and so on, each as JSON: key 9 holds HH:mm, key 0 the on flag, and the key equal
        // to Calendar.DAY_OF_WEEK (1 Sunday to 7 Saturday) the flag for today. count only gates
        // the scan; the loop stops at the first missing reveil key.
        public void run() {
            SharedPreferences alarmMap = getSharedPreferences("reveils", Context.MODE_PRIVATE);
            int numberOfAlarms = alarmMap.getInt("count", 0);
            if (numberOfAlarms > 0) {
                String hour, minute, seconde, timeToCheck, days, activated;
                int i = 0;
                String currentAlarmName = "reveil"+i;
                String alarmJson = alarmMap.getString(currentAlarmName, "");
                Calendar c = Calendar.getInstance();
                seconde = String.valueOf(c.get(Calendar.SECOND));
                minute = String.valueOf(c.get(Calendar.MINUTE));
                hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
                int jour = c.get(Calendar.DAY_OF_WEEK);
                // Both strings are parsed with HH:mm:ss on the same epoch day, so their difference
                // is just the time of day; single-digit parts such as 7:5:3 still parse.
                String now = hour +":"+minute+":"+seconde;
                while (alarmJson != "") {
                    try {
                        JSONObject alarm = new JSONObject(alarmJson);
                        timeToCheck = alarm.getString("9")+":00";
                        activated = alarm.getString("0");
                        days = alarm.getString(String.valueOf(jour));
                    } catch (JSONException e1) {
                        // A malformed alarm gets blank fields, fails the activation check and is
                        // skipped.
                        timeToCheck = "";
                        activated = "";
                        days = "";
                        e1.printStackTrace();
                    }
                    if (activated.equals("1") && days.equals("1")) {
                        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                        try {
                            Date currentTime = format.parse(now);
                            Date alarmTime = format.parse(timeToCheck);
                            // The difference is in seconds. With a 30-second period, a window from
                            // -15 to +15 (inclusive) catches each alarm on at least one tick, for
                            // example 07:30:00 with a check at 07:30:10 gives a diff of 10.
                            long diff = (currentTime.getTime()-alarmTime.getTime())/1000;
                            // The isPlaying guard stops a second tick inside the window from
                            // toggling playback back off. playButton is UiThread-annotated, so
                            // calling it from the timer thread runs it on the main thread.
                            if (diff <= 15 && diff >= -15 && !isPlaying) {
                                playButton();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    i++;
                    currentAlarmName = "reveil"+i;
                    alarmJson = alarmMap.getString(currentAlarmName, "");
                }
            }
        }

    };

    /**
     * Shows the provider's radios in the drawer and handles taps. Position i indexes both
     * streamList and listStreamsDetails, so the two lists must share order and length.
     */
    private class FluxItemAdapter extends ArrayAdapter<MediaMetadataCompat> implements View.OnClickListener {

        private final List<MediaMetadataCompat> streamList;
        private final int textViewLayoutId;

        public FluxItemAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            textViewLayoutId = textViewResourceId;
            // Holds the provider's list directly. getCount and getItem read it instead of the
            // adapter's own storage, which stays empty.
            streamList = mMusicProvider.getAllRadios();
        }

        @Override
        public int getCount() {
            return this.streamList.size();
        }

        @Override
        public MediaMetadataCompat getItem(int index) {
            return this.streamList.get(index);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids.
            return position;
        }

        // get the data of an item from a specific position
        // i.e. the item at the 'position' position in the list
        // i represents the position of the item in the list

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {

            // Recycles rows through the ViewHolderFlux tag. Every bound field is set on each call,
            // so a recycled row never keeps another stream's highlight or position.
            View v = convertView;
            ViewHolderFlux holder;

            if (convertView == null) {

                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(textViewLayoutId, null);

                holder = new ViewHolderFlux();

                holder.titreflux = (TextView) v.findViewById(R.id.titreflux);
                holder.logoflux = (ImageView) v.findViewById(R.id.logoflux);
                holder.flux_separator = v.findViewById(R.id.flux_separator);
                holder.content_flux_cell = (LinearLayout) v.findViewById(R.id.content_flux_cell);

                v.setTag(holder);

              } else {
                holder = (ViewHolderFlux)v.getTag();
            }

            // The whole row is the click target; onClick reads the position back from the tag.
            v.setOnClickListener(this);

            MediaMetadataCompat stream = getItem(i);

            String titreflux = stream.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            holder.idFlux = stream.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

            holder.titreflux.setTextColor(Color.parseColor(menuColor));

            // The separator uses menuColor at 30 percent of its alpha, so an opaque alpha of 255
            // gives round(76.5) = 77.
            int menuBorderColor = Color.parseColor(menuColor);
            float borderTransparency = .3f;
            int newborderColor = Color.argb(Math.round(borderTransparency * Color.alpha(menuBorderColor)), Color.red(menuBorderColor), Color.green(menuBorderColor), Color.blue(menuBorderColor));
            holder.flux_separator.setBackgroundColor(newborderColor);

            // position identifie l'item cliqué
            holder.position = i;

            // With stream logos, rows show the logo from listStreamsDetails and leave the text
            // unset; otherwise they show the stream title.
            if(fluxlogo){
                holder.logoflux.setImageDrawable(AppConfig.getInstance(Lecture.this).images.get(listStreamsDetails.get(i).get("logoappfield").toString()));
            }else{
                holder.titreflux.setText(titreflux);
            }

            // The row whose media id matches activeRadio gets a light dark tint with alpha 30 of
            // 255.
            if (activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).equals(stream.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                holder.content_flux_cell.setBackgroundColor(Color.argb(30, 0, 0, 0));
            }
            else {
                holder.content_flux_cell.setBackgroundColor(Color.TRANSPARENT);
            }

            return v;
        }

        /**
         * Switches streams. stream_for_HD must point at the picked entry before setFluxQuality
         * reads its URLs, and activeRadio is replaced from the list so the source is chosen
         * afresh. btn_vide shows as a placeholder until the state callback reports playing.
         * Playback starts directly rather than through playButton, so a playing stream is replaced
         * rather than paused.
         */
        public void onClick(View v) {

            drawer_layout.closeDrawer(right_view);
            ViewHolderFlux holder = (ViewHolderFlux) v.getTag();
            int position = holder.position;

            stream_for_HD = listStreamsDetails.get(position);

            activeRadio = streamList.get(position);

            notifyDataSetChanged();

            btn_vide.setVisibility(View.VISIBLE);

            setFluxQuality();

            MediaControllerCompat controller = MediaControllerCompat.getMediaController(Lecture.this);
            if (controller != null) {
                controller.getTransportControls().playFromMediaId(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), activeRadio.getBundle());
            }

            if(fluxlogo){
                logo.setImageDrawable(getDrawableFromMetadata(activeRadio));
            }else{

                // Copies the row text, which is only set when fluxlogo is false.
                nomflux.setText(holder.titreflux.getText());
            }
        }
    }

    /**
     * Cached row views, plus the position that onClick reads back.
     */
    static class ViewHolderFlux {
        TextView titreflux;
        ImageView logoflux;
        LinearLayout content_flux_cell;
        View flux_separator;
        int position;
        String idFlux;
    }

    /**
     * Calls the API once per task name on a background thread, then applies each result on the
     * main thread. A failed request leaves that task out of the result map. Any buy link found is
     * attached to the song given at construction.
     */
    private class APIRKAsync extends AsyncTask<String, Void, Map<String, JSONObject>> {
        /**
         * Query values sent with every task: artist and title when a song is given, and flux_id
         * always.
         */
        private Map<String, String> params = new HashMap();
        private final Song song;

        protected APIRKAsync(Song song, String flowId) {
            this.song = song;
            if(song != null) {
                params.put("artist", song.artiste);
                params.put("title", song.titre);
            }
            params.put("flux_id", flowId);
        }

        /**
         * Builds each URL from the base URL, the task name, appid, app and apikey, then appends
         * each param URL-encoded, so a title of A B becomes title=A+B. The parsed JSON body is
         * stored under the task name.
         */
        @Override
        protected Map doInBackground(String... tasks) {
            Map<String, JSONObject> results = new HashMap();
            for(String task : tasks) {
                try {
                    URL url;
                    HttpsURLConnection urlConnection;
                    // ici on peut imaginer d'autres urls selon la tache demandée
                    url = new URL(getString(R.string.API_RK_ACCOUNTS_URL) + task + "?appid=" + configGenerale.get("idapplications") + "&app=android&apikey=" + getString(R.string.API_RK_ACCOUNTS_KEY));
                    if(params != null) {
                        for (Map.Entry<String, String> param : params.entrySet()) {
                            url = new URL(url + "&" + param.getKey() + "=" + URLEncoder.encode(param.getValue()));
                        }
                    }
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
                    String readLine, jsonString = "", response = "";
                    try {
                        while ((readLine = streamReader.readLine()) != null) {
                            jsonString += readLine;
                        }
                        response = jsonString;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // ajout du résultat à la map
                    inputStream.close();
                    // A body that is not JSON throws here, and the task is left out.
                    results.put(task, new JSONObject(response));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // On retourne la map des resultats, avec pour chaque tache sa valeur
            return results;
        }

        /**
         * Runs on the main thread. Each known task key is handled on its own, and a missing key
         * skips its handling.
         */
        @Override
        protected void onPostExecute(final Map<String, JSONObject> results) {
            super.onPostExecute(results);
            // traitement de "getcurrenttitle"
            if(results.containsKey("getcurrenttitle")) {
                try {
                    JSONObject result = results.get("getcurrenttitle");
                    // Expects results.results with title, artist and image, and optionally url; a
                    // url of null text or blank becomes null. Any missing field makes the catch
                    // reset the display.
                    result = result.getJSONObject("results");
                    String image = result.getString("image");
                    if(image == "null") {
                        image = null;
                    }
                    String url = null;
                    if(result.has("url")){
                        url = result.getString("url");
                        if(url.equals("null") || url.equals("")) {
                            url = null;
                        }
                    }
                    // setTitrage then requests the cover and buy link only if this Song differs
                    // from the one shown.
                    Song song = new Song(result.getString("title"), result.getString("artist"), image, url);
                    setTitrage(song);
                } catch (Exception e) {
                   setTitrage(null);
                }
            }
            // traitement de getcover
            if(results.containsKey("getcover")) {
                try {
                    JSONObject result = results.get("getcover");
                    // si le résultat a été trouvé on le met dans pochetteview
                    String coverUrl = "";
                    // Only code success with a results URL is loaded; anything else shows the
                    // default cover.
                    if(result != null && result.getString("code").equals("success")) {
                        coverUrl = result.getString("results");
                    }
                    if(coverUrl != "") {
                        Ion.with(Lecture.this)
                          .load(coverUrl)
                          .asBitmap()
                          .setCallback(new FutureCallback<Bitmap>() {
                              @Override
                              public void onCompleted(Exception e, Bitmap result) {
                                  if(e == null) {
                                      pochetteview.setImageBitmap(result);
                                  } else {
                                      setPochetteDefaut();
                                  }
                              }
                          });
                    } else {
                        setPochetteDefaut();
                    }
                } catch (Exception e) {
                  setPochetteDefaut();
                }
            }

            // traitement de getbuylinkitunes
            if(results.containsKey("getbuylinkitunes")) {
                try {
                    JSONObject result = results.get("getbuylinkitunes");
                    if(result != null && result.getString("code").equals("success")) {
                        String buyLink = result.getString("results");
                        if (buyLink != null) {
                            // Storing the link on the song it was asked for lets btn_achat open
                            // it later without a second request, and keeps it off a newer track.
                            song.lien_achat = buyLink;
                            if (song == titre_courant) {
                                enableBtnAchat();
                            }
                        } else {
                            disableBtnAchat();
                        }
                    }
                } catch (Exception e) {
                    disableBtnAchat();
                }
            }
        }
    }

}
