/*
 * Runs the theme-2 radio player screen. It connects to the music service through a media browser,
 * toggles play and pause, and shows the selected stream's logo or name. It shows the current
 * track's title, artist and cover over an optional blurred background, and offers contact, buy and
 * share buttons, a stream drawer, an HD switch, a volume slider and an alarm check. Track data
 * reaches setTitrage from the CURRENT_TRACK preferences or from APIRKAsync results, and setTitrage
 * then drives the text, cover loading, blur passes and button states. activeRadio and
 * streamDetailsForHD describe the selected stream; the "__SOURCE__" entry in activeRadio picks the
 * normal or HD URL. The catalog callback must fill activeRadio before play, HD or drawer actions
 * are used.
 */
package com.zenrano.comdataradio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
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
import com.zenrano.comdataradio.autov2.MusicService;
import com.zenrano.comdataradio.autov2.model.MusicProvider;
import com.zenrano.comdataradio.autov2.ui.MediaBrowserProvider;
import com.zenrano.comdataradio.autov2.utils.LogHelper;
import com.zenrano.comdataradio.notifications.MyInstanceIDListenerService;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_lecture_theme2)
public class LectureTheme2 extends BaseActivity implements MediaBrowserProvider {

    @ViewById
    ImageView logo;
    @ViewById
    protected TextView nomflux;
    private static final String TAG = LogHelper.makeLogTag(LectureTheme2.class);
    /**
     * Hands every check to the platform's default HttpsURLConnection hostname verifier, so this
     * verifier accepts exactly the hosts the default one accepts.
     */
    static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    @ViewById
    protected View chargement_cover;
    @ViewById
    protected TextView artiste;
    @ViewById
    protected TextView titre;
    @ViewById
    protected View separator1;
    /**
     * Inflated in init only when the matching option is "YES"; otherwise they stay null, which is
     * why the enable and disable helpers check for null first.
     */
    protected ImageButton btn_contact, btn_achat, btn_partager;
    @SystemService
    protected TelephonyManager telephonyManager;
    @SystemService
    protected AudioManager audioManager;
    @ViewById
    protected ImageButton playButton;
    @ViewById
    protected ImageView streamButton;
    /**
     * Copied into currentItem at the start of init.
     */
    @Extra
    protected int idonglet;
    /**
     * These option extras are compared with .equals("YES") or .equals("NO") on the extra itself,
     * so each must be present in the launching intent; a missing one makes init throw.
     */
    @Extra
    protected String callOption, phoneNumber, smsOption, smsNumber;
    @Extra
    protected String emailOption, emailAddress;
    @Extra
    protected String partage;
    @Extra
    protected String achatOption;
    @Extra
    protected String itunesId;
    @Extra
    protected String backgroundappfield;
    @Extra
    protected String backgroundiphoneXappfield;
    @Extra
    protected String boutonPlayTheme2;
    @ViewById
    protected RelativeLayout pochette_layout;
    @Extra
    protected String pochette;
    @Extra
    protected String pochettedefaut;
    @ViewById
    protected RelativeLayout background_image;
    @Extra
    protected String backgroundColor;
    @ViewById
    protected LinearLayout background_color;
    @ViewById
    protected LinearLayout btn_actions;
    @ViewById
    protected RelativeLayout layout_titrage;
    @Extra
    protected String fondTitrage;
    @ViewById
    protected LinearLayout layout_titre_en_cours;
    @Extra
    protected String artistLabelColor;
    @Extra
    protected String titleLabelColor;
    @Extra
    protected String theme;
    @Extra
    protected String autoPlay;
    @Extra
    protected String bottomColor;
    @Extra
    protected String boutonPlay;
    @Extra
    protected String sliderColor;
    @Extra
    protected String showBlurredCover;
    @ViewById
    protected ProgressBar loader;
    @ViewById
    protected ImageButton btn_zenrano_infos;
    @ViewById
    protected ImageButton bouton_hd;
    @ViewById
    protected LinearLayout flux_t2_nologo;
    @ViewById
    protected LinearLayout flux_t2_logo;
    @ViewById
    protected SeekBar volume;
    @ViewById
    protected RoundedImageView pochetteview;
    @Extra
    protected String marqueBlancheOption;
    /**
     * isHD holds the user's manual HD choice and is only read by setFluxQuality once modeAuto has
     * been switched off.
     */
    private boolean pauseInCall, isHD;
    /**
     * Both are cast to BitmapDrawable wherever they are read. pochetteCourante is the full cover,
     * and bgCourant is a copy of it downsampled by setBGDefault for blurring.
     */
    private Drawable pochetteCourante, bgCourant;
    @Extra
    protected String nomRadio;
    /**
     * Passed to the share dialog as the image URL only when non-null; setPochetteDefaut resets it
     * to null.
     */
    private Uri currentCover;
    /**
     * Written by the media controller callback on the main thread and read from the alarm timer
     * thread and the preference listeners, which use it to decide whether the toggling playButton
     * would start or stop playback.
     */
    protected boolean isPlaying = false;
    @Extra
    protected String nomColor;
    /**
     * Starts true in init, so the network type picks the quality; a tap on the HD button turns it
     * off for the rest of the screen's life.
     */
    private boolean modeAuto;
    /**
     * The HD button's width from the layout, restored whenever the selected stream has an
     * "urlFluxHD" entry; setFluxQuality sets the width to 0 to hide the button otherwise.
     */
    protected int initialHDWidth;
    /**
     * The same LayoutParams object is edited in setFluxQuality and handed back to bouton_hd, so it
     * must come from bouton_hd in init before any stream is selected.
     */
    private ViewGroup.LayoutParams params;
    ShareDialog shareDialog;
    /**
     * streamDetailsForHD is the config map of the selected stream; the code reads its "id",
     * "urlFlux", "urlFluxHD" and "logoappfield" entries.
     */
    private Map<String, Object> configGenerale, streamDetailsForHD;
    /**
     * Compared with each incoming track in setTitrage so a repeated notification does not reload
     * the cover or re-query the API.
     */
    private Song currentTrack;
    private SharedPreferences preferences, prefCurrentTrack;
    private SharedPreferences.OnSharedPreferenceChangeListener sharedListener;
    SharedPreferences.OnSharedPreferenceChangeListener currentTrackListener;
    /**
     * Runs every 30 seconds on the timer thread. It walks the alarms stored in the "reveils"
     * preferences and starts playback if an enabled alarm for today falls within 15 seconds of
     * now.
     */
    private final TimerTask timerTaskReveil = new TimerTask() {
        @Override
        public void run() {
            SharedPreferences reveillog = getSharedPreferences("reveils", MODE_PRIVATE);
            // A count of 0 skips the scan; otherwise the entries "reveil0", "reveil1", … are read
            // in order until a key returns the empty default.
            if (reveillog.getInt("count", 0) > 0) {
                String reveil = reveillog.getString("reveil0", "");
                Calendar cal = Calendar.getInstance();
                int sec = cal.get(Calendar.SECOND);
                int min = cal.get(Calendar.MINUTE);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int dow = cal.get(Calendar.DAY_OF_WEEK);
                // Fields are not zero-padded, so 7:05:09 becomes "7:5:9"; the "HH:mm:ss" parser
                // below still reads this as 07:05:09.
                String currentTime = String.valueOf(hour) + ":" + String.valueOf(min) + ":" + String.valueOf(sec);
                int i = 1;
                while (reveil != "") {
                    String reveilTime = "";
                    String reveilDay = "";
                    String reveilEnable = "";
                    try {
                        JSONObject reveilObj = new JSONObject(reveil);
                        // Key "9" holds the alarm time as hours and minutes, and ":00" adds
                        // seconds so both strings parse with the same pattern; key "0" is the
                        // on/off flag.
                        reveilTime = reveilObj.getString("9") + ":00";
                        reveilEnable = reveilObj.getString("0");
                        // The day flag is looked up under the Calendar DAY_OF_WEEK number, from 1
                        // for Sunday to 7 for Saturday. A parse failure leaves the empty strings,
                        // so the alarm is skipped.
                        reveilDay = reveilObj.getString(String.valueOf(dow));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Both the alarm's enable flag and today's flag must be "1" for the time
                    // comparison to run.
                    if (reveilEnable.equals("1") && reveilDay.equals("1")) {
                        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                        try {
                            Date date1 = format.parse(currentTime);
                            Date date2 = format.parse(reveilTime);
                            long difference = date1.getTime() - date2.getTime();
                            long diffSeconds = difference / 1000;
                            // The window spans 31 seconds and the task runs every 30, so a tick
                            // lands inside it. For example, an alarm at 07:30 and a tick at
                            // 07:29:50 give a difference of -10 seconds, which starts playback; at
                            // 07:30:20 the difference is 20 and nothing happens.
                            if (diffSeconds <= 15 && diffSeconds >= -15) {
                                // playButton toggles, so it is only called when not playing;
                                // otherwise the alarm would pause a running stream.
                                if (!isPlaying) {
                                    playButton();
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reads the next stored alarm; the loop ends when a key returns the empty
                    // default.
                    reveil = reveillog.getString("reveil" + String.valueOf(i), "");
                    i++;
                }
            }
        }
    };
    /**
     * Metadata of the selected stream, taken from the music provider. It is replaced with a
     * rebuilt copy by setQuality and the drawer click, and its bundle, including "__SOURCE__", is
     * passed to playFromMediaId.
     */
    private MediaMetadataCompat activeRadio;
    /**
     * Keeps the play button, loader and isPlaying in step with the service's playback state;
     * connectToSession registers it once the browser connects.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            // The button is first reset to the visible play image so that states not handled
            // below, such as connecting or none, leave a usable play button.
            LectureTheme2.this.playButton.setVisibility(View.VISIBLE);
            LectureTheme2.this.playButton.setBackground(AppConfig.getInstance(LectureTheme2.this)
                    .images.get("play" + boutonPlayTheme2 + "_theme2"));
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    isPlaying = true;
                    loader.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setBackground(AppConfig.getInstance(LectureTheme2.this)
                            .images.get("stop" + boutonPlayTheme2 + "_theme2"));
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_STOPPED:
                    isPlaying = false;
                    loader.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setBackground(AppConfig.getInstance(LectureTheme2.this)
                            .images.get("play" + boutonPlayTheme2 + "_theme2"));
                    break;
                // While buffering, the loader replaces the button and isPlaying keeps its previous
                // value.
                case PlaybackStateCompat.STATE_BUFFERING:
                    loader.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    break;
                // The error case only logs and shows the service's error message; the button keeps
                // the play image set above.
                case PlaybackStateCompat.STATE_ERROR:
                    LogHelper.e(TAG, "error playbackstate: ", state.getErrorMessage());
                    Toast.makeText(LectureTheme2.this, state.getErrorMessage(),
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    /**
     * Downsampling factor used by setBGDefault: 2 halves both sides of the cover before blurring,
     * so a 600×600 cover becomes 300×300.
     */
    protected int sampleSize = 2;
    private Timer timer_reveil;
    private MusicProvider mMusicProvider;
    private MediaBrowserCompat mMediaBrowser;

    /**
     * When the browser reaches the service, its session token is used to create or reuse the
     * controller and attach the playback callback.
     */
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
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


    @Override
    protected void init() {

        // Starts sending the Firebase messaging token for this app instance once it is available.
        MyInstanceIDListenerService myInstanceIDListenerService = new MyInstanceIDListenerService();
        myInstanceIDListenerService.sendFirebaseTokenWhenReady(this);

        // Keeps the tab index from the launching intent in currentItem.
        LectureTheme2.this.currentItem = idonglet;

        mMusicProvider = new MusicProvider(LectureTheme2.this);
        // The radio catalog loads asynchronously; activeRadio, stream quality, autoplay and the
        // drawer adapter are only set up in this callback, and the callback runs whether or not
        // loading succeeded.
        mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                initMainRadio();
                initRightPanel();
            }
        });
        // Connecting triggers mConnectionCallback.onConnected, which sets up the media controller
        // that playButton and the drawer click rely on; until then they do nothing because the
        // controller is null.
        mMediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), mConnectionCallback, null);
        mMediaBrowser.connect();

        pauseInCall = false;
        pochetteCourante = null;
        bgCourant = null;
        // An empty Song gives setTitrage something to compare the first incoming track with.
        currentTrack = new Song();
        // Captures the HD button's layout width before any stream can hide it.
        params = bouton_hd.getLayoutParams();
        initialHDWidth = params.width;
        configGenerale = AppConfig.getInstance(this).properties;

        // Flurry analytics starts only when stats are enabled and the provider is "flurry"; both
        // config keys must exist because equals is called on their values.
        if (configGenerale.get("statsOption").equals("YES")
                && configGenerale.get("statsProvider").equals("flurry")) {
            FlurryAgent.Builder flurry = new FlurryAgent.Builder().withLogEnabled(false);
            flurry.build(LectureTheme2.this, (String) configGenerale.get("flurryApiKey"));
        }

        // Label colors come from extras and must be strings that Color.parseColor accepts, such as
        // "#RRGGBB", or init throws.
        artiste.setTextColor(Color.parseColor(artistLabelColor));
        titre.setTextColor(Color.parseColor(titleLabelColor));

        // Only the title label gets the Lato light font from assets; the artist label keeps the
        // layout font.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "Lato-Lig.ttf");
        titre.setTypeface(typeFace);

        playButton.setBackground(AppConfig.getInstance(LectureTheme2.this)
                .images.get("play" + boutonPlayTheme2 + "_theme2"));

        // Here only "NO" removes the title-area background; the bottom band further down checks
        // for "on" separately.
        if (fondTitrage.equals("NO"))
            layout_titrage.setBackground(null);

        // Without a configured default cover name, the bundled default_cover drawable is used.
        // Either way the result must be a BitmapDrawable because of the cast below.
        if (pochettedefaut != null) {
            pochetteCourante = AppConfig.getInstance(this).images.get(pochettedefaut);
        } else {
            pochetteCourante = getResources().getDrawable(R.drawable.default_cover);
        }
        Bitmap bitmap = ((BitmapDrawable) pochetteCourante).getBitmap();
        // Builds a first background straight from the default cover by scaling it to a square as
        // tall as the screen and cropping the centre strip. For a 1080×1920 screen, the cover is
        // scaled to 1920×1920 and cropped from x = 960 − 540 = 420 with width 1080.
        if (!showBlurredCover.equals("NO")) {
            Map<String, Integer> screenSize = Utils.getScreenSize(this);
            int wanted_Width = screenSize.get("width");
            int wanted_Height = screenSize.get("height");
            Bitmap bitmapScaled = null;
            Bitmap croppedBitmap = null;
            BitmapDrawable backgroundCurrent;
            try {
                bitmapScaled = Bitmap.createScaledBitmap(bitmap, wanted_Height, wanted_Height, false);
                croppedBitmap = Bitmap.createBitmap(bitmapScaled,
                        bitmapScaled.getWidth() / 2 - wanted_Width / 2,
                        0, wanted_Width, wanted_Height);
                bitmapScaled.recycle();
                backgroundCurrent = new BitmapDrawable(croppedBitmap);
                setCover(bitmap, backgroundCurrent);
            } catch (Exception e) {
            }
            // Then recomputes the cover and background through setBGDefault and makeCover on a
            // worker thread, with only the two basic blur passes because highRes is false.
            setPochetteDefaut(false);
        } else {
            // Without the blurred cover, the screen shows the configured background color plus a
            // fixed background image.
            background_color.setBackgroundColor(Color.parseColor(backgroundColor));
            if (backgroundappfield != null && backgroundappfield.length() > 0) {
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                Point cutOutSize = new Point();
                windowManager.getDefaultDisplay().getRealSize(cutOutSize);
                // The ratio uses integer division. A 1080×2340 screen gives 2 and picks the tall
                // variant when one is configured; a 1080×1920 screen gives 1 and uses the normal
                // image.
                if ((cutOutSize.y / cutOutSize.x) >= 2) {
                    if(backgroundiphoneXappfield != null && backgroundiphoneXappfield.length() > 0) {
                        background_image.setBackground(AppConfig.getInstance(LectureTheme2.this)
                                .images.get(backgroundiphoneXappfield));
                    } else {
                        background_image.setBackground(AppConfig.getInstance(LectureTheme2.this)
                                .images.get(backgroundappfield));
                    }
                } else {
                    background_image.setBackground(AppConfig.getInstance(LectureTheme2.this)
                            .images.get(backgroundappfield));
                }
            } else {
                background_image.setBackground(AppConfig.getInstance(LectureTheme2.this)
                        .images.get(theme));
            }
            // Only the cover view is set here, since setCover ignores the background unless
            // showBlurredCover is "YES".
            setCover(bitmap, null);
        }
        // The info button is hidden but still takes its space, because INVISIBLE keeps the layout.
        if (configGenerale.get("marqueBlancheOption").equals("YES"))
            btn_zenrano_infos.setVisibility(View.INVISIBLE);

        // A single contact button appears if any of call, SMS or email is enabled; the dialog then
        // lists only the enabled channels.
        if (callOption.equals("YES") || smsOption.equals("YES") || emailOption.equals("YES")) {
            LayoutInflater inflater = (LayoutInflater) LectureTheme2.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            btn_contact = (ImageButton) inflater.inflate(R.layout.bouton_theme2,
                    btn_actions, false);
            btn_contact.setImageResource(R.drawable.btn_envelope);
            btn_contact.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The list order follows the enabled options, so the dialog matches entries by
                    // their label rather than by index.
                    List items = new ArrayList();
                    if (callOption.equals("YES"))
                        items.add(getString(R.string.phone));
                    if (smsOption.equals("YES"))
                        items.add("SMS");
                    if (emailOption.equals("YES"))
                        items.add("Email");
                    final CharSequence[] liste = (CharSequence[]) items
                            .toArray(new String[items.size()]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            LectureTheme2.this);
                    builder.setTitle(getString(R.string.contact_by));
                    builder.setItems(liste, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The localized phone label, "SMS" and "Email" are the same strings
                            // added to the list above, so each entry maps back to its action.
                            CharSequence s = liste[which];
                            if (s.equals(getString(R.string.phone))) {
                                appeler();
                            } else if (s.equals("SMS")) {
                                envoyer_sms();
                            } else if (s.equals("Email")) {
                                envoyer_email();
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            });
            btn_actions.addView(btn_contact);
        }
        // The buy button opens the current track's purchase link with this app's id appended as
        // the "at" parameter; a track with no link makes the tap do nothing.
        if (achatOption.equals("YES")) {
            LayoutInflater inflater = (LayoutInflater) LectureTheme2.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            btn_achat = (ImageButton) inflater.inflate(R.layout.bouton_theme2,
                    btn_actions, false);
            btn_achat.setImageResource(R.drawable.btn_shopping_cart);
            btn_achat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (currentTrack.lien_achat != null) {
                        Uri buyLink = Uri.parse(currentTrack.lien_achat + "&app=itunes&at=" + itunesId);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, buyLink);
                        startActivity(browserIntent);
                    }
                }
            });
            // Starts disabled and faded to alpha 120, and is only enabled by enableBtnAchat once a
            // link is known for the current track.
            btn_achat.setEnabled(false);
            btn_achat.getDrawable().setAlpha(120);
            btn_achat.refreshDrawableState();
            btn_actions.addView(btn_achat);
        }
        // The share dialog's three labels are fixed, so the index switch below matches them
        // directly: 0 Facebook, 1 Twitter, 2 Email.
        if (partage.equals("YES")) {
            LayoutInflater inflater = (LayoutInflater) LectureTheme2.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            btn_partager = (ImageButton) inflater.inflate(R.layout.bouton_theme2,
                    btn_actions, false);
            btn_partager.setImageResource(R.drawable.btn_share);
            btn_partager.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final CharSequence[] liste = {"Facebook", "Twitter", "Email"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            LectureTheme2.this);
                    builder.setTitle(getString(R.string.share_with));
                    builder.setItems(liste, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            {
                                switch (which) {
                                    case 0:
                                        shareOnFacebook();
                                        break;
                                    case 1:
                                        shareOnTwitter();
                                        break;
                                    case 2:
                                        shareOnMail();
                                        break;
                                }
                            }

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            btn_actions.addView(btn_partager);
        }
        // The separator above the action buttons is hidden only when all five options are "NO",
        // that is when no action button was added.
        if (partage.equals("NO") && achatOption.equals("NO") && callOption.equals("NO")
                && smsOption.equals("NO") && emailOption.equals("NO")) {
            separator1.setVisibility(View.INVISIBLE);
        }

        // The band takes the bottom color at half its alpha: an opaque "#FF336699" gives alpha
        // round(255 × 0.5) = 128 with the same RGB.
        if (fondTitrage.equals("on")) {
            int parsedColor = Color.parseColor(bottomColor);
            layout_titre_en_cours.setBackgroundColor(
                    Color.argb(Math.round(Color.alpha(parsedColor) * 0.50f),
                            Color.red(parsedColor),
                            Color.green(parsedColor),
                            Color.blue(parsedColor)));
        } else {
            layout_titre_en_cours.setBackgroundColor(Color.TRANSPARENT);
        }

        ((ClipDrawable) ((LayerDrawable) volume.getProgressDrawable()).findDrawableByLayerId(R.id.progress))
                .setColorFilter(Color.parseColor(sliderColor), PorterDuff.Mode.LIGHTEN);

        // The slider range and starting position come from the system music stream, so the
        // slider's steps are the device's volume steps.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(streamVolume);

        // Until a stream is picked in the drawer, the first configured stream supplies the
        // details, and quality is chosen automatically.
        streamDetailsForHD = listStreamsDetails.get(0);
        modeAuto = true;

        // An app-wide logo is shown first; the first stream's own logo, when configured, replaces
        // it just below.
        if (logoappfield != null) {
            logo.setImageDrawable(AppConfig.getInstance(this)
                    .images.get(logoappfield));
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        // A first stream without a logo field clears fluxlogo and shows the stream's name text
        // instead.
        if (streamDetailsForHD.get("logoappfield") == null) {
            fluxlogo = false;
            nomflux.setVisibility(View.VISIBLE);
            nomflux.setText(listStreamsDetails.get(0).get("nomFlux").toString());
        } else {
            logo.setImageDrawable(AppConfig.getInstance(this).images
                    .get(listStreamsDetails.get(0).get("logoappfield")));
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        // The logo and name layouts are swapped only in the no-logo case.
        if (!fluxlogo) {
            flux_t2_nologo.setVisibility(View.VISIBLE);
            flux_t2_logo.setVisibility(View.GONE);
        }

        // A daemon timer runs the alarm check right away and then every 30 seconds, and does not
        // keep the process alive by itself.
        timer_reveil = new Timer(true);
        timer_reveil.scheduleAtFixedRate(timerTaskReveil, 0, 1000 * 30);

        // The Facebook SDK is initialized before the ShareDialog is created from it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        shareDialog = new ShareDialog(this);

        // When the "RSSPlay" value in the flux_info preferences is 1 on any change, a playing
        // stream is stopped through the toggling playButton.
        sharedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                int rssPlay = prefs.getInt("RSSPlay", 0);
                if (rssPlay == 1 && isPlaying) {
                    playButton();
                }
            }
        };
        // The listener objects are held in fields because SharedPreferences keeps listeners by
        // weak reference, and onDestroy needs the same objects to unregister them.
        preferences = getSharedPreferences("flux_info", MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(sharedListener);

        // Each change to CURRENT_TRACK is parsed as JSON under "CURRENT_METADATA"; missing title
        // or artist keys become "" and a missing cover becomes null.
        currentTrackListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                try {
                    // An absent value gives the empty string, which JSONObject rejects, so the
                    // catch calls setTitrage(null) and the screen falls back to blank text and the
                    // default cover.
                    JSONObject o = new JSONObject(prefs.getString("CURRENT_METADATA", ""));
                    Song s = new Song(
                            o.has("CURRENT_TITLE") ? o.getString("CURRENT_TITLE") : "",
                            o.has("CURRENT_ARTIST") ? o.getString("CURRENT_ARTIST") : "",
                            o.has("CURRENT_COVER") ? o.getString("CURRENT_COVER") : null
                    );
                    setTitrage(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    setTitrage(null);
                }
            }
        };
        // Old track data is cleared before the listener is registered, so the clear does not fire
        // it and no stale track from an earlier session is shown.
        prefCurrentTrack = getSharedPreferences("CURRENT_TRACK", MODE_PRIVATE);
        prefCurrentTrack.edit().clear().apply();
        prefCurrentTrack.registerOnSharedPreferenceChangeListener(currentTrackListener);
    }

    /**
     * Selects the first stream, asks the API for its current title with no track attached, shows
     * its logo or name, applies the quality rule and optionally starts playback.
     */
    private void initMainRadio() {
        streamDetailsForHD = listStreamsDetails.get(0);
        activeRadio =  mMusicProvider.getMainRadio();
        // With a null Song, only "flux_id" is sent; the "getcurrenttitle" result is then passed to
        // setTitrage as a new Song.
        APIRKAsync req = new APIRKAsync(null, String.valueOf(streamDetailsForHD.get("id")));
        List<String> paramsrk = new ArrayList<String>();
        paramsrk.add("getcurrenttitle");
        req.execute(paramsrk.toArray(new String[paramsrk.size()]));
        // An empty album-art URI means the stream has no logo, so its title is shown as text
        // instead.
        if (activeRadio.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).equals("")) {
            fluxlogo = false;
            nomflux.setVisibility(View.VISIBLE);
            nomflux.setText(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        } else {
            logo.setImageDrawable(getDrawableFromMetadata(activeRadio));
        }
        setFluxQuality();
        // Autoplay is delayed by one second, and playButton does nothing if the media controller
        // is still not connected.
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
     * With fewer than two streams, the drawer panel is removed and its toggle hidden; otherwise
     * the drawer list is filled from the provider's radios.
     */
    private void initRightPanel() {
        if (listStreamsDetails.size() < 2) {
            drawer_layout.removeView(right_view);
            streamButton.setVisibility(View.INVISIBLE);
        } else {
            flux_liste.setAdapter(new FluxItemAdapter(this, R.layout.flux_item));
        }
    }

    /**
     * Turns the album-art URI into an image key by taking the text between the last slash and
     * ".png"; for example ".../radio1.png" gives "radio1". The URI must contain ".png" after its
     * last slash, or substring throws.
     */
    private Drawable getDrawableFromMetadata(MediaMetadataCompat mediaMetadata) {
        String url = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        int lastSlashPos = url.lastIndexOf('/');
        int lastDotPos = url.lastIndexOf(".png");
        String resourceName = url.substring(lastSlashPos + 1, lastDotPos);
        return AppConfig.getInstance(this).images.get(resourceName);
    }

    /**
     * Moving the slider sets the music stream volume directly, with no system volume UI because
     * the flags are 0.
     */
    @SeekBarProgressChange(R.id.volume)
    protected void onProgressChangeOnSeekBar(SeekBar seekBar, int progress_value,
                                             boolean fromUser) {
        // The equality check stops a write-back when onKeyUp moves the slider to match a hardware
        // key change, because setProgress also calls this handler.
        if (progress_value != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress_value, 0);
    }

    /**
     * After a hardware volume key is released, the slider is moved to the new system volume, but
     * only while playing.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isPlaying) {
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    volume.setProgress(streamVolume);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    volume.setProgress(streamVolume);
                    break;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * The enable and disable helpers for the buy and share buttons toggle clickability and fade
     * the icon between alpha 120 and full 255; they run on the main thread, so background code can
     * call them.
     */
    @UiThread
    protected void disableBtnAchat() {
        if (btn_achat != null) {
            btn_achat.setEnabled(false);
            btn_achat.getDrawable().setAlpha(120);
        }
    }

    @UiThread
    protected void enableBtnAchat() {
        if (btn_achat != null) {
            btn_achat.setEnabled(true);
            btn_achat.getDrawable().setAlpha(255);
        }
    }

    @UiThread
    protected void disableBtnPartage() {
        if (btn_partager != null) {
            btn_partager.setEnabled(false);
            btn_partager.getDrawable().setAlpha(120);
        }
    }

    @UiThread
    protected void enableBtnPartage() {
        if (btn_partager != null) {
            btn_partager.setEnabled(true);
            btn_partager.getDrawable().setAlpha(255);
        }
    }

    /**
     * Runs on a worker thread. It crops the downloaded cover to the screen's shape, blurs it a
     * number of times that depends on heap use and screen density, then hands the cover and the
     * blurred background to setCover.
     */
    @Background
    protected void makeBlurredBG(Bitmap coverTmp) {
        Map<String, Integer> screenSize = Utils.getScreenSize(this);
        int wanted_Width = screenSize.get("width");
        int wanted_Height = screenSize.get("height");
        // Same centre crop as in init: a square as tall as the screen, cut to the screen's width.
        Bitmap bitmapScaled = Bitmap.createScaledBitmap(coverTmp, wanted_Height, wanted_Height, false);
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmapScaled,
                bitmapScaled.getWidth() / 2 - wanted_Width / 2, 0, wanted_Width, wanted_Height);
        bitmapScaled.recycle();
        Bitmap blurred = null;
        BitmapDrawable backgroundSmall;
        // Heap use is measured in whole megabytes: 120 MB allocated out of 256 MB allowed gives
        // 46.875 percent.
        double totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
        double maxMemory = Runtime.getRuntime().maxMemory() / 1048576L;
        double memoryPercent = totalMemory / maxMemory * 100;
        float screenDensity = getResources().getDisplayMetrics().density;
        // The more memory is left, the more blur passes are applied
        if (memoryPercent < 90) {
            // Each extra pass adds blur. At 46.875 percent on a density-3 screen, all six passes
            // run; at 82 percent there are three; at 90 percent or more there are none.
            blurred = Blur.fastblur(this, croppedBitmap, 25);
            blurred = Blur.fastblur(this, blurred, 25);
            if (screenDensity > 3 || memoryPercent >= 85) {
            } else {
                blurred = Blur.fastblur(this, blurred, 25);
                if (memoryPercent >= 80) {
                } else {
                    blurred = Blur.fastblur(this, blurred, 25);
                    if (memoryPercent >= 75) {

                    } else {
                        blurred = Blur.fastblur(this, blurred, 25);
                        if (memoryPercent >= 70) {

                        } else {
                            blurred = Blur.fastblur(this, blurred, 25);
                        }
                    }
                }
            }
        }

        // When no pass ran, blurred is still null here.
        backgroundSmall = new BitmapDrawable(blurred);

        setCover(coverTmp, backgroundSmall);
    }

    /**
     * Rebuilds the cover and blurred background from pochetteCourante and bgCourant. bgCourant
     * must already be set, as setPochetteDefaut does through setBGDefault. Extra blur passes
     * beyond 2 are only done when highRes is true, with the same memory thresholds as
     * makeBlurredBG.
     */
    @SuppressLint("NewApi")
    @Background
    protected void makeCover(boolean highRes) {
        // Nothing has been chosen as the cover yet, so there is nothing to draw.
        if (pochetteCourante == null)
            return;

        Bitmap pc = ((BitmapDrawable) pochetteCourante).getBitmap();
        // Uses the downsampled copy from setBGDefault for the background and the full-size cover
        // for the cover view.
        Bitmap bg = ((BitmapDrawable) bgCourant).getBitmap();
        Bitmap blurred = null;
        BitmapDrawable backgroundSmall;
        // Only the exact value "YES" builds a blurred background; any other value just shows the
        // cover.
        if (showBlurredCover.equals("YES")) {
            Map<String, Integer> screenSize = Utils.getScreenSize(this);
            int wanted_Width = screenSize.get("width");
            int wanted_Height = screenSize.get("height");
            Bitmap bitmapScaled = null;
            Bitmap croppedBitmap = null;
            try {
                bitmapScaled = Bitmap.createScaledBitmap(bg, wanted_Height, wanted_Height, false);
                croppedBitmap = Bitmap.createBitmap(bitmapScaled,
                        bitmapScaled.getWidth() / 2 - wanted_Width / 2,
                        0, wanted_Width, wanted_Height);
                bitmapScaled.recycle();

                double totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
                double maxMemory = Runtime.getRuntime().maxMemory() / 1048576L;
                double memoryPercent = totalMemory / maxMemory * 100;
                float screenDensity = getResources().getDisplayMetrics().density;
                if (memoryPercent < 90) {
                    blurred = Blur.fastblur(this, croppedBitmap, 25);
                    blurred = Blur.fastblur(this, blurred, 25);
                    // Compared with makeBlurredBG, the passes beyond two also require highRes, so
                    // setPochetteDefaut(false) from init stops at two.
                    if (highRes && screenDensity <= 3 && memoryPercent < 85) {
                        blurred = Blur.fastblur(this, blurred, 25);
                        if (memoryPercent < 80) {
                            blurred = Blur.fastblur(this, blurred, 25);
                            if (memoryPercent < 75) {
                                blurred = Blur.fastblur(this, blurred, 25);
                                if (memoryPercent < 70) {
                                    blurred = Blur.fastblur(this, blurred, 25);
                                }
                            }
                        }
                    }
                }
                backgroundSmall = new BitmapDrawable(blurred);
                setCover(pc, backgroundSmall);
            } catch(Exception e) {
                // Any failure while scaling or blurring falls back to the default cover path,
                // which calls makeCover again with highRes true.
                setPochetteDefaut(true);
            }
        } else {
            setCover(pc, null);
        }

    }

    /**
     * Toggles playback through the media controller, and does nothing until the controller has
     * been set in connectToSession.
     */
    @Click(R.id.playButton)
    @UiThread
    protected void playButton() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            // Buffering counts as playing here, so a tap during loading pauses instead of asking
            // to play again.
            if (controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                    || controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_BUFFERING) {
                controller.getTransportControls().pause();
            } else {
                // Starts the selected stream by media id, passing activeRadio's bundle, which
                // includes the "__SOURCE__" URL set by setQuality.
                controller.getTransportControls().seekTo(Integer.MAX_VALUE);
                controller.getTransportControls().playFromMediaId(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), activeRadio.getBundle());
            }
        }
    }

    /**
     * Turns off automatic quality and flips it: if the current source is the HD URL, isHD becomes
     * false and the normal URL is chosen, and the other way round.
     */
    @Click
    protected void bouton_hd() {
        modeAuto = false;
        isHD = !activeRadio.getString("__SOURCE__").equals(streamDetailsForHD.get("urlFluxHD"));
        changeQualityManual();
    }

    /**
     * Only rewrites activeRadio's source and the button image; the new URL is used at the next
     * playFromMediaId.
     */
    protected void changeQualityManual() {
        if (!isHD) {
            setQuality("urlFlux");
            bouton_hd.setImageResource(R.drawable.hd_off);
        } else {
            setQuality("urlFluxHD");
            bouton_hd.setImageResource(R.drawable.hd_on);
        }
    }

    /**
     * Picks the source URL for the selected stream: normal only if no HD URL exists, otherwise HD
     * on Wi-Fi or normal on other networks while modeAuto is on, else the user's isHD choice.
     */
    protected void setFluxQuality() {
        if (streamDetailsForHD.get("urlFluxHD") == null) {
            setQuality("urlFlux");
            // A width of 0 hides the HD button for streams without an HD URL.
            params.width = 0;
        } else {
            params.width = initialHDWidth;
            if (modeAuto) {
                if (isOnWifiNetwork()) {
                    setQuality("urlFluxHD");
                } else {
                    setQuality("urlFlux");
                }
            } else {
                if (isHD)
                    setQuality("urlFluxHD");
                else
                    setQuality("urlFlux");
            }
        }
        // The button image is taken from the source actually stored in activeRadio, so it matches
        // the URL that playFromMediaId will pass.
        bouton_hd.setLayoutParams(params);
        if ((activeRadio.getString("__SOURCE__")
                .equals(streamDetailsForHD.get("urlFluxHD")))) {
            bouton_hd.setImageResource(R.drawable.hd_on);
        } else {
            bouton_hd.setImageResource(R.drawable.hd_off);
        }
    }

    /**
     * Builds a new metadata copy whose "__SOURCE__" is the stream URL stored under the given key;
     * keys other than "urlFlux" and "urlFluxHD" leave activeRadio unchanged.
     */
    public void setQuality(String mode) {
        if (mode.equals("urlFluxHD") || mode.equals("urlFlux")) {
            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder(activeRadio);
            metadataBuilder.putString("__SOURCE__", streamDetailsForHD.get(mode).toString());
            activeRadio = metadataBuilder.build();
        }
    }

    /**
     * Opens the stream drawer if it is closed and closes it if it is open.
     */
    @Click
    protected void streamButton() {
        if (drawer_layout.isDrawerOpen(right_view))
            drawer_layout.closeDrawer(right_view);
        else
            drawer_layout.openDrawer(right_view);
    }

    @Click
    protected void btn_zenrano_infos() {
        Intent intent = new Intent(this, ZenranoInformationsActivity_.class);
        startActivity(intent);
    }

    /**
     * Posted to the main thread because the background methods call it. The background is replaced
     * only when showBlurredCover is "YES", so a null drawable clears it in that mode.
     */
    @UiThread
    protected void setCover(Bitmap coverTMP, BitmapDrawable fondCouvert) {
        pochetteview.setImageBitmap(coverTMP);
        if (showBlurredCover.equals("YES")) {
            background_image.setBackground(fondCouvert);
        }
    }

    /**
     * Resets to the configured or bundled default cover, clears the share image URL and rebuilds
     * the background; highRes is passed to makeCover to allow extra blur passes.
     */
    protected void setPochetteDefaut(boolean highRes) {
        if (pochettedefaut != null) {
            pochetteCourante =  AppConfig.getInstance(this).images.get(pochettedefaut);
        } else {
            pochetteCourante = getResources().getDrawable(R.drawable.default_cover);
        }
        currentCover = null;
        setBGDefault();
        makeCover(highRes);
    }

    /**
     * Makes bgCourant a reduced copy of the current cover by encoding it as a JPEG at quality 100
     * and decoding it again with inSampleSize set to sampleSize.
     */
    protected void setBGDefault() {
        Bitmap bitmapOrg = ((BitmapDrawable) pochetteCourante).getBitmap();
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // The cover must be a BitmapDrawable; the re-encoded bytes let BitmapFactory apply the
        // sample size while decoding.
        bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
        byte[] ba = bao.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills in the image bounds on options; its result is not kept.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(ba, 0, ba.length, options);
        options.inJustDecodeBounds = false;
        // With a sample size of 2, the decoded copy has half the width and half the height.
        options.inSampleSize = sampleSize;
        Bitmap resizedBitmap = BitmapFactory.decodeByteArray(ba, 0, ba.length, options);

        bgCourant = new BitmapDrawable(getResources(), resizedBitmap);

    }

    /**
     * Shows the current track's artist and title and enables sharing; a null track disables
     * sharing instead. Null fields and the text "null" for the artist leave the previous label
     * text in place.
     */
    @UiThread
    protected void changeTitreCourant() {
        if (currentTrack != null) {
            enableBtnPartage();
            if (currentTrack.artiste != null && !currentTrack.artiste.equals("null")) {
                artiste.setText(currentTrack.artiste);
            }
            if (currentTrack.titre != null)
                titre.setText(currentTrack.titre);
        } else {
            disableBtnPartage();
        }
    }

    /**
     * Central entry for new track data. A null track resets the screen to blank text, the default
     * cover and disabled buttons. A track that is not equal to the current one updates the labels,
     * loads or requests a cover, and requests a buy link when needed.
     */
    private void setTitrage(Song newTrack) {
        if (newTrack == null) {
            currentTrack = new Song("", "", "");
            changeTitreCourant();
            setPochetteDefaut(true);
            disableBtnPartage();
            disableBtnAchat();
            return;
        }
        // Equality is decided by Song.equals, so a repeated notification for the same track
        // triggers no cover load or API call.
        if (!currentTrack.equals(newTrack)) {
            currentTrack = newTrack;
            changeTitreCourant();
            if (currentTrack != null) {
                APIRKAsync req = new APIRKAsync(currentTrack, String.valueOf(streamDetailsForHD.get("id")));
                List<String> paramsrk = new ArrayList<String>();
                // A track that comes with a cover URL is downloaded with Ion; the callback blurs
                // it on a worker thread, or falls back to the default cover on error. Covers are
                // only loaded when the display_covers resource is true.
                if (currentTrack.pochette != null && getResources().getBoolean(R.bool.display_covers)) {
                    String urlImage = currentTrack.pochette;
                    Ion.with(this).load(urlImage).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if (e == null) {
                                makeBlurredBG(result);
                            } else {
                                setPochetteDefaut(true);
                            }
                        }
                    });

                } else if (getResources().getBoolean(R.bool.display_covers)) {
                    // Without a cover URL, the cover is asked from the API as a "getcover" action
                    // in the same request batch as the buy link.
                    paramsrk.add("getcover");
                } else {
                    setPochetteDefaut(true);
                }
                // With buying enabled, a known link enables the button at once; otherwise a
                // "getbuylinkitunes" action is queued and the button stays as it was until the
                // result arrives.
                if (achatOption.equals("YES")) {
                    if (currentTrack != null) {
                        if (currentTrack.lien_achat != null) {
                            enableBtnAchat();
                        } else {
                            paramsrk.add("getbuylinkitunes");
                        }
                    } else {
                        disableBtnAchat();
                    }
                } else {
                    disableBtnAchat();
                }
                // The request is only sent when at least one action was queued; each action
                // becomes its own HTTPS call inside the task.
                if (paramsrk.size() > 0)
                    req.execute(paramsrk.toArray(new String[paramsrk.size()]));
            }
        }
    }

    /**
     * Looks for an installed app that handles text/plain and whose package name starts with one of
     * the listed prefixes, and returns an intent aimed at it, or null when none matches.
     */
    public Intent findTwitterClient() {
        final String[] twitterApps = {
                "com.twitter.android",
                "com.twidroid",
                "com.handmark.tweetcaster",
                "com.thedeck.android"
        };
        Intent tweetIntent = new Intent();
        tweetIntent.setType("text/plain");
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // The outer loop goes over the prefixes, so the list order sets the preference when
        // several matching apps are installed.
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

    /**
     * Shares a link to the app with the radio name and the current track, and only when the
     * Facebook share dialog can show link content.
     */
    @Override
    protected void shareOnFacebook() {
        if (currentTrack != null && ShareDialog.canShow(ShareLinkContent.class)) {
            String nomRadio = (String) configGenerale.get("nomRadio");
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                    .setContentTitle(nomRadio)
                    .setContentUrl(Uri.parse(configGenerale.get("urlGooglePlay").toString()))
                    .setContentDescription(
                            String.format(getString(R.string.listening), currentTrack.toString(), nomRadio));
            // A cover image is attached only when currentCover is non-null.
            if (currentCover != null) {
                builder.setImageUrl(currentCover);
            }
            ShareLinkContent linkContent = builder.build();

            shareDialog.show(linkContent);
        }
    }

    /**
     * Opens a chooser for an HTML email whose subject names the radio and track, and whose body
     * has a greeting, the "listening" sentence and the app link.
     */
    private void shareOnMail() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/html");
        String nomRadio = (String) configGenerale.get("nomRadio");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                String.format(getString(R.string.on_android_app), nomRadio, currentTrack.toString()));
        // The app link is appended to the "listening" format string before formatting, so the
        // track and radio name fill its placeholders and the link follows them.
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                Html.fromHtml("<p>" + getString(R.string.hello)
                        + ",</p><p>" + String.format(getString(R.string.listening)
                        + " " + configGenerale.get("urlGooglePlay")
                        .toString(), currentTrack.toString(), nomRadio)
                        + "</p>"));
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.send_mail)));
    }

    /**
     * Sends the same "listening" text plus the app link to the matched app, or shows a toast when
     * findTwitterClient finds none.
     */
    private void shareOnTwitter() {
        Intent tweetIntent = findTwitterClient();
        if (tweetIntent != null) {
            tweetIntent.setType("text/plain");
            String nomRadio = (String) configGenerale.get("nomRadio");
            tweetIntent.putExtra(Intent.EXTRA_TEXT,
                    String.format(getString(R.string.listening) + " " + configGenerale.get("urlGooglePlay").toString(), currentTrack.toString(), nomRadio));
            startActivity(tweetIntent);
        } else {
            Toast.makeText(this, getString(R.string.no_twitter), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the SMS app with the configured number as recipient; the user writes and sends the
     * message.
     */
    protected void envoyer_sms() {
        Uri uri = Uri.parse("smsto://" + smsNumber);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(it);
    }

    /**
     * Opens a chooser to email the configured address with an empty subject.
     */
    protected void envoyer_email() {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("plain/text");
        String[] destinataires = {emailAddress};
        it.putExtra(Intent.EXTRA_EMAIL, destinataires);
        it.putExtra(Intent.EXTRA_SUBJECT, "");
        startActivity(Intent.createChooser(it, getString(R.string.send_mail)));
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call.
     */
    protected void appeler() {
        Uri uri = Uri.parse("tel:" + phoneNumber);
        Intent it = new Intent(Intent.ACTION_DIAL, uri);
        startActivity(it);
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

    /**
     * Back always asks for confirmation; only the "leave" button ends the app, and the dialog
     * cannot be dismissed by tapping outside it.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.leave_app))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.leave),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                quitter();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel), null);
        dialog.show();
    }

    /**
     * Purges the alarm timer and disconnects from the music service, then finishes the activity
     * and ends the process with System.exit. If the cleanup throws, the process exits at once.
     */
    private void quitter() {
        try {
            if (timer_reveil != null)
                timer_reveil.purge();
            mMediaBrowser.disconnect();
        } catch (Exception e) {
            System.exit(0);
        }
        finish();
        System.exit(0);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reports whether the Wi-Fi network is connected; setFluxQuality uses it to choose HD in
     * automatic mode.
     */
    private boolean isOnWifiNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (ni.isConnected())
            return true;
        return false;
    }

    /**
     * Redraws the drawer rows on return so the highlight matches activeRadio.
     */
    @Override
    protected void onResume() {
        super.onResume();
        flux_liste.invalidateViews();
    }

    /**
     * Releases what init and connectToSession set up: the browser connection, the alarm timer,
     * both preference listeners and the controller callback.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMediaBrowser.disconnect();
        // The alarm checks, the track listeners and the playback callback end with this screen.
        timer_reveil.cancel();
        preferences.unregisterOnSharedPreferenceChangeListener(sharedListener);
        prefCurrentTrack.unregisterOnSharedPreferenceChangeListener(currentTrackListener);
        // The controller may be null if the browser never connected, so the callback is only
        // unregistered when one exists.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(mMediaControllerCallback);
        }
    }

    @Override
    public MediaBrowserCompat getMediaBrowser() {
        return mMediaBrowser;
    }

    /**
     * Called at the end of connectToSession once the callback is registered.
     */
    protected void onMediaControllerConnected() {
        // empty implementation, can be overridden by clients.
    }

    /**
     * Returns false until a controller with metadata and a playback state exists, and for error,
     * none and stopped states; every other state, including paused and buffering, returns true.
     */
    protected boolean shouldShowControls() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController == null ||
                mediaController.getMetadata() == null ||
                mediaController.getPlaybackState() == null) {
            return false;
        }
        switch (mediaController.getPlaybackState().getState()) {
            case PlaybackStateCompat.STATE_ERROR:
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                return false;
            default:
                return true;
        }
    }

    /**
     * Reuses a controller already attached to this activity, or builds one from the session token
     * and attaches it, so playButton and the drawer can find it through getMediaController.
     */
    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController == null) {
            mediaController = new MediaControllerCompat(this, token);
            MediaControllerCompat.setMediaController(this, mediaController);
        }
        mediaController.registerCallback(mMediaControllerCallback);

        onMediaControllerConnected();
    }

    /**
     * Caches the views of one drawer row. position is read by the adapter's click handler to find
     * the tapped stream.
     */
    static class ViewHolderFlux {
        public String idFlux;
        TextView titreflux;
        LinearLayout content_flux_cell;
        ImageView logoflux;
        View flux_separator;
        int position;
    }

    /**
     * Fills the stream drawer from the provider's radios and switches streams when a row is
     * tapped.
     */
    private class FluxItemAdapter extends ArrayAdapter<MediaMetadataCompat> implements View.OnClickListener {
        private final List<MediaMetadataCompat> streamList;
        private final int textViewLayoutId;

        /**
         * No items are given to the superclass; getCount and getItem are overridden to read
         * streamList instead.
         */
        private FluxItemAdapter(Context context, int resource) {
            super(context, resource);
            this.textViewLayoutId = resource;
            this.streamList = mMusicProvider.getAllRadios();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolderFlux holder;
            // A new row is inflated and its views cached only when there is no recycled row;
            // recycled rows reuse the holder stored in their tag.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(textViewLayoutId, null);
                holder = new ViewHolderFlux();
                holder.titreflux = (TextView) rowView.findViewById(R.id.titreflux);
                holder.logoflux = (ImageView) rowView.findViewById(R.id.logoflux);
                holder.flux_separator = rowView.findViewById(R.id.flux_separator);
                holder.content_flux_cell = (LinearLayout) rowView.findViewById(R.id.content_flux_cell);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolderFlux) rowView.getTag();
            }

            // The adapter is the click listener for every row and finds the stream through the
            // holder's position.
            rowView.setOnClickListener(this);
            MediaMetadataCompat fluxItem = streamList.get(position);
            String flux = fluxItem.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            holder.idFlux = fluxItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            // Separators use the menu color at 30 percent of its alpha: an opaque color gives
            // round(255 × 0.3) = 77.
            holder.titreflux.setTextColor(Color.parseColor(menuColor));
            int parsedColor = Color.parseColor(menuColor);
            holder.flux_separator.setBackgroundColor(Color.argb(
                    Math.round(Color.alpha(parsedColor) * 0.30f),
                    Color.red(parsedColor),
                    Color.green(parsedColor),
                    Color.blue(parsedColor)));
            holder.position = position;
            // In logo mode, only the logo is set and the row text is left as inflated.
            if (fluxlogo) {
                holder.logoflux.setImageDrawable(getDrawableFromMetadata(fluxItem));
            } else {
                holder.titreflux.setText(flux);
            }

            // The row of the selected stream gets a light dark tint (alpha 30 of 255); all other
            // rows are cleared, so recycled rows lose an old highlight.
            if (activeRadio
                    .getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                    .equals(fluxItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                holder.content_flux_cell.setBackgroundColor(Color.argb(30, 0, 0, 0));
            } else {
                holder.content_flux_cell.setBackgroundColor(Color.TRANSPARENT);
            }

            return rowView;
        }

        /**
         * Switches to the tapped stream and starts playing it at once, keeping the current
         * automatic or manual quality rule.
         */
        public void onClick(View v) {
            drawer_layout.closeDrawer(right_view);
            ViewHolderFlux holder = (ViewHolderFlux) v.getTag();
            int itemIndex = holder.position;
            // The same index is used in listStreamsDetails and streamList, so both lists must list
            // the streams in the same order.
            streamDetailsForHD = listStreamsDetails.get(itemIndex);
            activeRadio =  streamList.get(itemIndex);
            // Redraws the rows so the highlight moves to the new stream.
            notifyDataSetChanged();
            // Must run after activeRadio is replaced, because it writes the chosen URL into the
            // new stream's metadata before it is played below.
            setFluxQuality();
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(LectureTheme2.this);
            if (controller != null) {
                controller.getTransportControls().playFromMediaId(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), activeRadio.getBundle());
            }
            // In logo mode, the stream's "logoappfield" entry must be set, since toString is
            // called on it.
            if (fluxlogo) {
                logo.setImageDrawable(AppConfig.getInstance(LectureTheme2.this).images
                        .get(listStreamsDetails.get(itemIndex).get("logoappfield").toString()));
            } else {
                nomflux.setText(holder.titreflux.getText());
            }
        }

        @Override
        public int getCount() {
            return streamList.size();
        }

        @Override
        public MediaMetadataCompat getItem(int position) {
            return streamList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Sends one HTTPS GET per requested action to the account API and passes the parsed JSON
     * replies, keyed by action name, back to the main thread.
     */
    private class APIRKAsync extends AsyncTask<String, Void, Map<String, JSONObject>> {
        Map<String, String> params;
        Song song;
        
        /**
         * The artist and title are sent only when a track is given; the stream id is always sent.
         */
        private APIRKAsync(Song currentTrack, String idStream) {
            song = currentTrack;
            params = new HashMap<>();
            if (currentTrack != null) {
                params.put("artist", currentTrack.artiste);
                params.put("title", currentTrack.titre);
            }
            params.put("flux_id", idStream);
        }
        
        @Override
        protected Map<String, JSONObject> doInBackground(String... paramsSend) {
            Map<String, JSONObject> lesResultatsComplets = new HashMap<String, JSONObject>();
            for (String param : paramsSend) {
                try {
                    String urlString = getString(R.string.API_RK_ACCOUNTS_URL)
                            + param
                            + "?"
                            + "appid=" + configGenerale.get("idapplications")
                            + "&app=android"
                            + "&apikey=" + getString(R.string.API_RK_ACCOUNTS_KEY);

                    if (params != null) {
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            urlString += "&"
                                    + entry.getKey() + "=" + URLEncoder.encode(entry.getValue());
                        }
                    }
                    URL url = new URL(urlString);
                    HttpsURLConnection conn = (HttpsURLConnection) url
                            .openConnection();
                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(in));
                    String line = "";
                    String instring = "";
                    String response = "";
                    try {
                        // Lines are joined without separators, which keeps the JSON intact.
                        while ((line = reader.readLine()) != null) {
                            instring += line;
                        }
                        response = instring;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    in.close();
                    JSONObject resultatApi = new JSONObject(response);
                    // An action whose request or JSON parsing fails is only logged and gets no
                    // entry, so onPostExecute skips it.
                    lesResultatsComplets.put(param, resultatApi);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return lesResultatsComplets;
        }

        @SuppressWarnings("static-access")
        @Override
        protected void onPostExecute(Map<String, JSONObject> result) {
            super.onPostExecute(result);

            // The title, artist and image fields are required, and any missing field sends
            // setTitrage(null); the text "null" for the image or link becomes a real null.
            if (result.containsKey("getcurrenttitle")) {
                try {
                    JSONObject json = result.get("getcurrenttitle");
                    json = json.getJSONObject("results");
                    String titre = json.getString("title");
                    String artiste = json.getString("artist");

                    String pochette = json.getString("image");
                    if (pochette.equals("null"))
                        pochette = null;

                    String lienAchat = null;
                    // The purchase link is optional; missing, "null" or empty all leave it null.
                    if (json.has("url")) {
                        lienAchat = json.getString("url");
                        if (lienAchat.equals("null") || lienAchat.equals(""))
                            lienAchat = null;
                    }

                    // The result goes through setTitrage like track data from the preferences, so
                    // an unchanged track is ignored.
                    setTitrage(new Song(titre, artiste, pochette, lienAchat));
                } catch (Exception e) {
                    setTitrage(null);
                }
            }
            // A "success" code gives the cover URL in "results". The cover is then downloaded and
            // blurred, and any error falls back to the default cover.
            if (result.containsKey("getcover")) {
                try {
                    JSONObject json = result.get("getcover");
                    String coverUrl = "";
                    if (json != null) {
                        if (json.getString("code").equals("success")) {
                            coverUrl = json.getString("results");
                        }
                    }
                    Ion.with(LectureTheme2.this).load(coverUrl).asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    if (e == null) {
                                        makeBlurredBG(result);
                                    } else {
                                        setPochetteDefaut(true);
                                    }
                                }
                            });
                } catch (Exception e) {
                    setPochetteDefaut(true);
                }
            }
            // Only a "success" reply sets a link; other codes leave the buy button as it is.
            if (result.containsKey("getbuylinkitunes")) {
                try {
                    JSONObject json = result.get("getbuylinkitunes");
                    if (json != null) {
                        if (json.getString("code").equals("success")) {
                            String lienAchat = json.getString("results");
                            if (lienAchat != null) {
                                // Kept on the track it was asked for, not on a newer one.
                                song.lien_achat = lienAchat;
                                // A reference comparison: the button is enabled only if no newer
                                // track has replaced the one the link was requested for.
                                if (song == currentTrack) {
                                    enableBtnAchat();
                                }
                            } else {
                                disableBtnAchat();
                            }
                        }
                    }
                } catch (Exception e) {
                    disableBtnAchat();
                }
            }
        }
    }
}
