/*
 * Plays a set of radio streams through a MediaBrowserCompat connection to MusicService and skins
 * every view from colour and option extras. init builds a MusicProvider whose catalog loads
 * asynchronously, and only then are the main stream (initMainRadio) and the stream drawer
 * (initRightPanel) set up. Track metadata reaches setTitrage along two paths: the CURRENT_TRACK
 * preference listener, and the getcurrenttitle reply parsed by APIRKAsync. setTitrage may then
 * start a second APIRKAsync to fetch the cover and the buy link. The shared activeRadio holds the
 * selected stream: setQuality rewrites its "__SOURCE__" URL, playButton plays its media id, and a
 * 30-second timer can start playback for configured alarms.
 */
package com.zenrano.comdataradio;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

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
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
 * Activity generated through AndroidAnnotations. Views, extras and system services are injected
 * before init runs, so init can read them directly.
 */
@EActivity(R.layout.activity_lecture_theme3)
public class LectureTheme3 extends BaseActivity implements MediaBrowserProvider {
    private static final String TAG = LogHelper.makeLogTag(LectureTheme3.class);


    /**
     * Injected, but init fetches AUDIO_SERVICE again and overwrites it with the same system
     * service.
     */
    @SystemService
    protected AudioManager audioManager;
    @SystemService
    protected NotificationManager notificationManager;


    @ViewById
    protected ConstraintLayout background;
    /**
     * Not injected. init points it at loaderTop or loaderBottom depending on theme3_coverType, and
     * the playback callback shows or hides whichever was chosen.
     */
    protected ProgressBar loader;

    @ViewById
    protected ConstraintLayout headerLayout;

    @ViewById
    protected ConstraintLayout coverLayout;
    /**
     * Not injected. It aliases playButtonTop, or playButtonBottom for a square cover, so the
     * playback callback updates only the visible button.
     */
    protected Button playButton;

    @ViewById
    protected ImageButton menuButton;
    @ViewById
    protected ImageView streamLogo;
    @ViewById
    protected TextView streamName;
    @ViewById
    protected ImageButton streamButton;

    @ViewById
    protected TextView currentTitle;
    @ViewById
    protected TextView currentArtist;
    @ViewById
    protected ConstraintLayout trackLayout;
    @ViewById
    protected CircularImageView roundCover;
    @ViewById
    protected ImageView cover;

    @ViewById
    protected Button playButtonBottom;
    @ViewById
    protected ProgressBar loaderBottom;
    @ViewById
    protected Button playButtonTop;
    @ViewById
    protected ProgressBar loaderTop;

    @ViewById
    protected ImageButton contactButton;
    @ViewById
    protected ImageButton shareButton;
    @ViewById
    protected ImageButton buyButton;
    @ViewById
    protected ImageView imgVolumeMin;
    @ViewById
    protected SeekBar volumeBar;

    @ViewById
    protected Button HDButton;
    @ViewById
    protected Button zenraNoInfos;


    /**
     * The theme extras are colour strings passed to Color.parseColor or "YES"/other flags compared
     * with equals. A missing colour or flag extra makes init throw.
     */
    @Extra
    protected String theme3_backgroundType;
    @Extra
    protected String theme3_backgroundColorTop;
    @Extra
    protected String theme3_backgroundColorBottom;
    @Extra
    protected String theme3_headerForegroundColor;
    @Extra
    protected String theme3_headerBackgroundColor;
    @Extra
    protected String theme3_header;
    @Extra
    protected String theme3_sliderColor;
    @Extra
    protected String theme3_coverType;
    @Extra
    protected String theme3_bottomIconColor;
    @Extra
    protected String theme3_playerButtonColor;
    @Extra
    protected String theme3_titleLabelColor;
    @Extra
    protected String theme3_artistLabelColor;
    @Extra
    protected String achatOption;
    @Extra
    protected String partage;
    @Extra
    protected String callOption;
    @Extra
    protected String smsOption;
    @Extra
    protected String emailOption;
    @Extra
    protected String marqueBlancheOption;
    @Extra
    protected String smsNumber;
    @Extra
    protected String emailAddress;
    @Extra
    protected String phoneNumber;
    @Extra
    protected String pochettedefaut;
    @Extra
    protected String pochette;
    @Extra
    protected String autoPlay;
    /**
     * Copied into the inherited currentItem at the start of init.
     */
    @Extra
    protected int idonglet;
    @Extra
    protected String itunesId;

    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier(){

        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };
    /**
     * Mirrors the last PLAYING, PAUSED or STOPPED state reported by the media controller. The
     * RSSPlay listener, autoplay, the volume keys and the alarm timer all read it.
     */
    protected boolean isPlaying=false;
    /**
     * Only consulted when modeAuto is false. HDButton sets it to the opposite of the quality
     * currently in activeRadio's source.
     */
    private boolean isHD;

    ShareDialog shareDialog;
    private SharedPreferences preferences;
    private MusicProvider mMusicProvider;
    /**
     * Metadata of the selected stream. It is null until the catalog callback runs initMainRadio.
     * setQuality replaces it with a copy whose "__SOURCE__" holds the chosen URL.
     */
    private MediaMetadataCompat activeRadio;
    /**
     * Taken from listStreamsDetails at the same index as activeRadio in getAllRadios, so both
     * lists must be in the same order. Its "urlFlux", "urlFluxHD" and "id" entries drive quality
     * and API calls.
     */
    private Map<String, Object> streamDetailsForHD; // meme chose que activeRadio mais Details from listStreamsDetails

    private Drawable currentCover;
    private Uri currentCoverURL;
    /**
     * Starts as an empty Song and is replaced by setTitrage only when a different song arrives.
     * buyButton reads its lien_achat and the share actions read its toString.
     */
    private Song currentTrack;
    /**
     * True from init on, so quality follows the network type; the first HDButton tap switches it
     * permanently to manual choice.
     */
    private boolean modeAuto;
    private Map<String, Object> configGenerale;
    private Timer timer_reveil;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. A listener
     * created inline could be garbage-collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener sharedListener;

    SharedPreferences.OnSharedPreferenceChangeListener currentTrackListener;
    private SharedPreferences prefCurrentTrack;


    /**
     * Drives the visible play button from the session state. PAUSED and STOPPED show the play
     * glyph, PLAYING shows pause, and BUFFERING swaps the button for the spinner. ERROR only logs
     * and toasts, leaving isPlaying and the button as they were; other states are ignored.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            switch(state.getState()){
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_PAUSED:
                    isPlaying = false;
                    loader.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setAlpha(1.0f);
                    playButton.setText(getString(R.string.fa_play));
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    isPlaying = true;
                    loader.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setAlpha(1.0f);
                    playButton.setText(getString(R.string.fa_pause));
                    break;
                case PlaybackStateCompat.STATE_BUFFERING:
                    loader.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    LogHelper.e(TAG, "error playbackstate: ", state.getErrorMessage());
                    Toast.makeText(LectureTheme3.this, state.getErrorMessage(),
                            Toast.LENGTH_LONG).show();
                    break;
            }

        }
    };

    /**
     * The media controller can only be built once the browser is connected, because the session
     * token comes from mMediaBrowser.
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

    private MediaBrowserCompat mMediaBrowser;

    @Override
    protected void init() {
        new MyInstanceIDListenerService().sendFirebaseTokenWhenReady(this);

        currentItem=idonglet;
        mMusicProvider = new MusicProvider(this);
        // The success flag is not checked: both panels are built whenever the catalog callback
        // fires. Until then activeRadio and streamDetailsForHD stay null.
        mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                initMainRadio();
                initRightPanel();
            }
        });

        // connect is asynchronous. Until onConnected runs connectToSession, getMediaController
        // returns null, which is why playButton and the stream list check for null.
        mMediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), mConnectionCallback, null);
        mMediaBrowser.connect();

        currentCover = null;
        currentTrack = new Song();

        // configGenerale values are compared with equals on the map lookup, so the statsOption,
        // statsProvider and marqueBlancheOption keys must be present.
        configGenerale = AppConfig.getInstance(this).properties;
        // initialisation du module de stats si il est demande
        if (configGenerale.get("statsOption").equals("YES") && configGenerale.get("statsProvider").equals("flurry")) {
            new FlurryAgent.Builder().withLogEnabled(false).build(this, (String) configGenerale.get("flurryApiKey"));
        }


        // Colours come from the extras via Color.parseColor, which accepts forms such as "#RRGGBB"
        // or "#AARRGGBB". The header background is transparent unless theme3_header is
        // "YES".
        Theme3Configurator configurator = new Theme3Configurator(this);
        configurator.configureBackground(background,
                Color.parseColor(theme3_backgroundColorTop),
                Color.parseColor(theme3_backgroundColorBottom),
                theme3_backgroundType);
        configurator.configureHeader(headerLayout, menuButton, streamButton, streamName,
                Color.parseColor(theme3_headerForegroundColor),
                theme3_header.equals("YES") ? Color.parseColor(theme3_headerBackgroundColor) : Color.TRANSPARENT);
        configurator.configureBottom(contactButton, shareButton, buyButton, imgVolumeMin, volumeBar,
                Color.parseColor(theme3_bottomIconColor),
                Color.parseColor(theme3_sliderColor),
                HDButton, zenraNoInfos
        );

        // The top controls are the default. A square cover moves play and loader to the bottom
        // pair and hides the round image. A round cover hides the square image, drops the cover
        // background, pushes the track block down by topCoverT3, and sets the cover width to 82%
        // of its constraint.
        playButton = playButtonTop;
        loader = loaderTop;
        if (theme3_coverType.equals("square")) {
            playButton = playButtonBottom;
            loader = loaderBottom;
            roundCover.setVisibility(View.GONE);
        } else {
            cover.setVisibility(View.GONE);
            coverLayout.setBackground(null);
            ConstraintLayout.MarginLayoutParams layoutParams = (ConstraintLayout.MarginLayoutParams)
                    trackLayout.getLayoutParams();
            layoutParams.topMargin = getResources().getInteger(R.integer.topCoverT3);

            ConstraintLayout.LayoutParams coverLayoutParams = (ConstraintLayout.LayoutParams) coverLayout.getLayoutParams();
            coverLayoutParams.matchConstraintPercentWidth = 0.82f;
        }
        // Runs after the button choice above, so the styling lands on the button that will
        // actually be used.
        configurator.configurePlayer(playButton, theme3_coverType, Color.parseColor(theme3_playerButtonColor),
                currentTitle, currentArtist,
                Color.parseColor(theme3_titleLabelColor), Color.parseColor(theme3_artistLabelColor));


        // Uses the named image from AppConfig when pochettedefaut is given, otherwise the bundled
        // default_cover. The same rule is repeated in setDefaultCover.
        currentCover = pochettedefaut != null ? AppConfig.getInstance(this).images.get(pochettedefaut) :
                getResources().getDrawable(R.drawable.default_cover);

        if (theme3_coverType.equals("square")) {
            cover.setImageDrawable(currentCover);
        } else {
            roundCover.setImageDrawable(currentCover);
        }


        if(configGenerale.get("marqueBlancheOption").equals("YES")) {
            zenraNoInfos.setVisibility(View.INVISIBLE);
        }

        // The contact button is only ever made visible here, never hidden; with all three options
        // off it keeps the visibility set in the layout.
        if (callOption.equals("YES") || smsOption.equals("YES") || emailOption.equals("YES")) {
            contactButton.setVisibility(View.VISIBLE);
        }

        if (achatOption.equals("YES")) {
            buyButton.setVisibility(View.VISIBLE);
            disableBtnAchat();
        }

        if (partage.equals("YES")) {
            shareButton.setVisibility(View.VISIBLE);
            // The dialog index maps to the array order: 0 Facebook, 1 Twitter, 2 Email.
            // shareButton builds the same dialog through its @Click handler.
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CharSequence[] liste = {"Facebook", "Twitter", "Email"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(LectureTheme3.this);
                    builder.setTitle(LectureTheme3.this.getString(R.string.share_with));
                    builder.setItems(liste, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The bar's range is 0 to the music stream maximum, so one step equals one system volume
        // step. With a maximum of 15 and volume 7, the bar starts at 7 of 15.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(currentVolume);

        modeAuto = true;

        timer_reveil = new Timer(true);
        // Runs on a daemon timer thread, starting immediately and then every 30 000 ms. The alarm
        // window of −15 to +15 seconds is 31 seconds wide, so at least one tick always falls
        // inside it.
        timer_reveil.scheduleAtFixedRate(timerTaskReveil, 0, 30000);

        FacebookSdk.sdkInitialize(getApplicationContext());
        shareDialog = new ShareDialog(this);

        // Any change in "flux_info" is checked. When RSSPlay is 1 while the stream plays,
        // playButton is called, and since the state is PLAYING that call pauses it.
        sharedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (prefs.getInt("RSSPlay", 0) == 1) {
                    if(isPlaying)
                        playButton();
                }
            }
        };


        preferences = getSharedPreferences("flux_info", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(sharedListener);

        // Rebuilds a Song from the CURRENT_METADATA JSON. Missing title or artist become "", and a
        // missing cover becomes null. An absent or unparsable value throws JSONException, which
        // resets the display through setTitrage(null).
        currentTrackListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                try {
                    JSONObject jsonObject = new JSONObject(prefs.getString("CURRENT_METADATA", ""));
                    Song song = new Song(
                            jsonObject.has("CURRENT_TITLE") ? jsonObject.getString("CURRENT_TITLE") : "",
                            jsonObject.has("CURRENT_ARTIST") ? jsonObject.getString("CURRENT_ARTIST") : "",
                            jsonObject.has("CURRENT_COVER") ? jsonObject.getString("CURRENT_COVER") : null);
                    setTitrage(song);
                } catch (JSONException e) {
                    setTitrage(null);
                }
            }
        };
        prefCurrentTrack = getSharedPreferences("CURRENT_TRACK", Context.MODE_PRIVATE);
        // Clearing runs before the listener is registered, so stale metadata from a previous run
        // is dropped without firing currentTrackListener.
        prefCurrentTrack.edit().clear().apply();

        prefCurrentTrack.registerOnSharedPreferenceChangeListener(currentTrackListener);

    }

    private void initMainRadio(){
        // Index 0 of listStreamsDetails is treated as the main stream. The getcurrenttitle request
        // carries no song, so it sends only flux_id, and its reply feeds setTitrage.
        streamDetailsForHD = listStreamsDetails.get(0);
        activeRadio = mMusicProvider.getMainRadio();
        new APIRKAsync(null, String.valueOf(streamDetailsForHD.get("id")))
                .execute(new ArrayList<String>(){{add("getcurrenttitle");}}.toArray(new String[1]));

        // An empty album-art URI, or one containing "null.", means there is no logo. The inherited
        // fluxlogo flag is cleared so both the header and the drawer rows show stream names
        // instead of images.
        if(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).equals("")
            || activeRadio.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).contains("null.")) {
            fluxlogo=false;
            streamName.setVisibility(View.VISIBLE);
            streamName.setText(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        }else
            streamLogo.setImageDrawable(getDrawableFromMetadata(activeRadio));

        // Runs before autoplay so the first play already uses the URL chosen for the current
        // network.
        setFluxQuality();

        // Playback starts one second later, giving the browser time to connect. If the controller
        // is still null at that moment, playButton does nothing and autoplay is lost.
        if (autoPlay.equals("YES")) {
            if(!isPlaying)
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        playButton();
                    }
                }, 1000);
        }
    }

    private void initRightPanel(){
        // With fewer than two streams there is nothing to choose, so the drawer panel is removed
        // and its toggle hidden.
        if(listStreamsDetails.size() < 2) {
            drawer_layout.removeView(right_view);
            streamButton.setVisibility(View.INVISIBLE);
        } else
            flux_liste.setAdapter(new FluxItemAdapter(this, R.layout.flux_item));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows so the shaded row matches the current activeRadio after returning to
        // the activity.
        flux_liste.invalidateViews();
    }

    @SeekBarProgressChange(R.id.volumeBar)
    protected void onProgressChangeOnSeekBar(SeekBar seekBar, int progress, boolean fromUser) {
        // The write only happens when the bar differs from the real volume. setProgress calls from
        // onKeyUp land here with equal values and cause no write. Flags 0 change the volume
        // without showing the system volume UI.
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (progress != currentVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // After a hardware volume key, the bar is resynced to the stream volume, but only while
        // playing.
        if(isPlaying) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    volumeBar.setProgress(currentVolume);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    volumeBar.setProgress(currentVolume);
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void shareOnFacebook() {
        // Nothing happens when the share dialog cannot show link content. The description fills
        // R.string.listening with the track text and then the radio name.
        if (currentTrack != null && ShareDialog.canShow(ShareLinkContent.class)) {
            String nomRadio = (String) configGenerale.get("nomRadio");

            ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                    .setContentTitle(nomRadio)
                    .setContentUrl(Uri.parse(configGenerale.get("urlGooglePlay")
                            .toString()))
                    .setContentDescription(String.format(LectureTheme3.this.getString(R.string.listening), currentTrack.toString(), nomRadio));
            if (currentCoverURL != null) {
                builder.setImageUrl(currentCoverURL);
            }

            ShareLinkContent shareLinkContent = builder.build();
            shareDialog.show(shareLinkContent);
        }

    }

    private void shareOnMail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        String nomRadio = (String) configGenerale.get("nomRadio");
        // Subject arguments are the radio name then the track. The HTML body appends the store URL
        // from urlGooglePlay after the listening sentence, with arguments in the order track,
        // radio.
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.on_android_app), nomRadio, currentTrack.toString()));
        intent.putExtra(Intent.EXTRA_TEXT, Html
                .fromHtml("<p>" + getString(R.string.hello) + ",</p><p>"
                        + String
                        .format(getString(R.string.listening) + " " + configGenerale.get("urlGooglePlay").toString(),
                                currentTrack.toString(), nomRadio)
                        + "</p>"));

        startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
    }

    private void shareOnTwitter() {
        // A null result means no listed client is installed, so the user gets a toast instead of a
        // chooser.
        Intent i = findTwitterClient();
        if (i != null) {
            i.setType("text/plain");
            String nomRadio = (String) configGenerale.get("nomRadio");
            i.putExtra(Intent.EXTRA_TEXT, String
                    .format(getString(R.string.listening) + " " + configGenerale.get("urlGooglePlay").toString(),
                            currentTrack.toString(), nomRadio));

            startActivity(i);
        } else {
            Toast.makeText(this, getString(R.string.no_twitter), Toast.LENGTH_SHORT).show();
        }
    }

    public Intent findTwitterClient() {
        // Search order is this array, not the order of the resolver results: the outer loop tries
        // each prefix against every resolved package. Matching uses startsWith, so a package that
        // only extends a listed name also matches.
        final String[] twitterApps = {
                "com.twitter.android",
                "com.twidroid",
                "com.handmark.tweetcaster",
                "com.thedeck.android"
        };
        Intent tweetIntent = new Intent();
        tweetIntent.setType("text/plain");
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < twitterApps.length; i++) {
            for (ResolveInfo resolveInfo : list) {
                String p = resolveInfo.activityInfo.packageName;
                if (p != null && p.startsWith(twitterApps[i])) {
                    // The returned intent has a type and a package but no text; shareOnTwitter
                    // adds the text before starting it.
                    tweetIntent.setPackage(p);
                    return tweetIntent;
                }
            }
        }
        return null;
    }

    @Click
    protected void buyButton() {
        // Does nothing until a link is known. The link comes from the getcurrenttitle "url" or the
        // getbuylinkitunes reply. The suffix begins with "&", so the link is expected to already
        // carry a query string.
        if (currentTrack.lien_achat != null) {
            Uri uriUrl =
                    Uri.parse(currentTrack.lien_achat + "&app=itunes&at=" + itunesId);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        }
    }

    @Click
    protected void contactButton() {
        if (contactButton.isShown()) {
            // Options are added in the fixed order phone, SMS, Email, only for flags set to "YES".
            // With only SMS and Email enabled, index 0 is SMS.
            List<String> options = new ArrayList<>();
            if (callOption.equals("YES")) {
                options.add(getString(R.string.phone));
            }
            if (smsOption.equals("YES")) {
                options.add("SMS");
            }
            if (emailOption.equals("YES")) {
                options.add("Email");
            }
            final CharSequence[] liste = options
                    .toArray(new String[options.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(LectureTheme3.this);
            builder.setTitle(getString(R.string.contact_by));
            builder.setItems(liste, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int pos) {
                    // The dispatch compares labels, not positions, because positions shift
                    // depending on which options are enabled.
                    if (liste[pos].equals(getString(R.string.phone))) {
                        sendCall();
                    } else if (liste[pos].equals("SMS")) {
                        sendSMS();
                    } else if (liste[pos].equals("Email")) {
                        sendEmail();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Click
    protected void shareButton() {
        if (shareButton.isShown()) {
            CharSequence[] liste = {"Facebook", "Twitter", "Email"};
            AlertDialog.Builder builder = new AlertDialog.Builder(LectureTheme3.this);
            builder.setTitle(getString(R.string.share_with));
            builder.setItems(liste, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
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
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Click
    protected void zenraNoInfos() {
        Intent infos = new Intent(this, ZenranoInformationsActivity_.class);
        startActivity(infos);
    }

    @Click
    protected void HDButton() {
        modeAuto = false;
        // Toggles relative to the source actually loaded: if "__SOURCE__" already equals the HD
        // URL, isHD becomes false and the standard URL is chosen, and vice versa.
        isHD = !activeRadio.getString("__SOURCE__").equals(streamDetailsForHD.get("urlFluxHD"));
        changeQualityManual();
    }


//     FONCTION QUALITE HD
    protected void changeQualityManual() {
        // Alpha 1.0 marks HD and 0.7 marks standard, the same convention setFluxQuality uses.
        if (!isHD) {
            setQuality("urlFlux");
            HDButton.setAlpha(0.7f);
        } else {
            setQuality("urlFluxHD");
            HDButton.setAlpha(1.0f);
        }
        // rafraichir la lecture du flux
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(LectureTheme3.this);
        // While playing, the stream is played again from activeRadio's rewritten source, after the
        // same seek that playButton sends before playing.
        if (isPlaying) {
            controller.getTransportControls().seekTo(Integer.MAX_VALUE); // go to the end of the stream
            controller.getTransportControls().playFromMediaId(
                    activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), activeRadio.getBundle());
        }
    }

    protected void setFluxQuality() {
        String url;

        // A stream without "urlFluxHD" always uses the standard URL and hides the toggle.
        // Otherwise auto mode picks HD on Wi-Fi and standard elsewhere, while manual mode follows
        // isHD.
        if (streamDetailsForHD.get("urlFluxHD") == null) {
            setQuality("urlFlux");
            HDButton.setVisibility(View.GONE);
        } else {
            HDButton.setVisibility(View.VISIBLE);
            if (modeAuto) {
                if (isOnWifiNetwork()) {
                    setQuality("urlFluxHD");
                } else {
                    setQuality("urlFlux");
                }
            } else {
                url = isHD ? "urlFluxHD" : "urlFlux";
                setQuality(url);
            }
        }
        // The alpha is taken from the source actually stored, so it stays correct whichever branch
        // chose it.
        if (activeRadio.getString("__SOURCE__").equals(streamDetailsForHD.get("urlFluxHD"))) {
            HDButton.setAlpha(1.0f);
        } else {
            HDButton.setAlpha(0.7f);
        }
    }

    public void setQuality(String url) {
        // Only the two detail keys are accepted; any other name leaves activeRadio unchanged.
        // MediaMetadataCompat is immutable, so a copy is built with the new "__SOURCE__", and the
        // chosen key must exist in streamDetailsForHD.
        if (url.equals("urlFluxHD") || url.equals("urlFlux")){
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(activeRadio);
            builder.putString("__SOURCE__", streamDetailsForHD.get(url).toString());
            activeRadio = builder.build();
        }
    }

//     FONCTION MODIFICATION COUVERTURE

    @UiThread
    protected void changeTitreCourant() {
        // Runs on the UI thread through @UiThread, so it can be called from callbacks on other
        // threads. Sharing is enabled whenever a track object exists, even an empty one.
        if (currentTrack != null) {
            enableBtnPartage();

            // An artist of null or of the literal text "null" leaves the previous artist on
            // screen. A null title likewise keeps the old title.
            if (currentTrack.artiste != null && !currentTrack.artiste.equals("null")) {
                currentArtist.setText(currentTrack.artiste);
            }


            if (currentTrack.titre != null) {
                currentTitle.setText(currentTrack.titre);
            }
        } else {
            disableBtnPartage();
        }
    }

    private Drawable getDrawableFromMetadata(MediaMetadataCompat metadata){
        String key;
        String uri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        // The image key is the file name between the last '/' and ".png", so "…/logos/radio1.png"
        // gives "radio1". The URI must contain ".png" after its last slash, or substring throws.
        key = uri.substring(uri.lastIndexOf('/')+1, uri.lastIndexOf(".png"));
        return AppConfig.getInstance(this).images.get(key);
    }

    private void setTitrage(Song song) {
        // A null song resets everything: empty title and artist, default cover, and sharing and
        // buying disabled.
        if (song == null) {
            currentTrack = new Song("", "", "");
            changeTitreCourant();
            setDefaultCover();
            disableBtnPartage();
            disableBtnAchat();
            return;
        }

        // An equal song changes nothing, so repeated metadata writes for the same track trigger no
        // new fetch. Equality is decided by Song.equals.
        if (!currentTrack.equals(song)) {
            currentTrack = song;
            changeTitreCourant();

            if (currentTrack != null) {
                // Recuperation des info sur l'api RK
                APIRKAsync async = new APIRKAsync(currentTrack, String.valueOf(streamDetailsForHD.get("id")));
                ArrayList<String> endpoints = new ArrayList<>();

                // cover metadata
                if (currentTrack.pochette != null && getResources().getBoolean(R.bool.display_covers)) {
                    String url = currentTrack.pochette;
                    Ion.with(this)
                            .load(url)
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    if (e == null) {
                                        if(theme3_coverType.equals("square"))
                                            cover.setImageBitmap(result);
                                        else
                                            roundCover.setImageBitmap(result);
                                    } else {
                                        setDefaultCover();
                                    }

                                }
                            });
                } else if (getResources().getBoolean(R.bool.display_covers)) {
                    endpoints.add("getcover");
                } else {
                    setDefaultCover();
                }

                // A buy link already in the song enables the button; otherwise one is requested.
                // Buying stays disabled unless achatOption is "YES".
                if (achatOption.equals("YES") && currentTrack != null) {
                    if (currentTrack.lien_achat != null) {
                        enableBtnAchat();
                    } else {
                        endpoints.add("getbuylinkitunes");
                    }
                } else {
                    disableBtnAchat();
                }

                // The task is only started when something was queued, so a song with both cover
                // URL and buy link needs no request.
                if (endpoints.size() > 0) {
                    async.execute(endpoints.toArray(new String[endpoints.size()]));
                }
            }

        }
    }

    @UiThread
    protected void makeCover() {
        if (currentCover == null) {
            return;
        }
        // The cast requires currentCover to be a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) currentCover).getBitmap();

        if (theme3_coverType.equals("square")) {
            cover.setImageBitmap(bitmap);
        } else {
            roundCover.setImageBitmap(bitmap);
        }
    }

    @Click({R.id.playButtonTop, R.id.playButtonBottom})
    protected void playButton() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(LectureTheme3.this);
        if(controller != null) {
            // BUFFERING counts as playing, so a tap while connecting pauses instead of starting a
            // second play. A null controller, meaning the browser is not connected yet, ignores
            // the tap.
            int state = controller.getPlaybackState().getState();
            if (state == PlaybackStateCompat.STATE_PLAYING ||
                    state == PlaybackStateCompat.STATE_BUFFERING) {
                controller.getTransportControls().pause();
            } else {
                controller.getTransportControls().seekTo(Integer.MAX_VALUE); // go to the end of the stream
                // The stream plays activeRadio's "__SOURCE__", so quality changes made
                // through setQuality are applied before this call.
                controller.getTransportControls().playFromMediaId(
                        activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), activeRadio.getBundle());
            }
        }
    }

    @Click
    protected void streamButton(){
        // Toggles the right-hand stream drawer.
        if (drawer_layout.isDrawerOpen(right_view))
            drawer_layout.closeDrawer(right_view);
        else
            drawer_layout.openDrawer(right_view);
    }

//     FONCTION ACTIVATION/DESACTIVATION PARTAGE, ACHAT, LECTURE/PAUSE

    @UiThread
    protected void disableBtnAchat() {
        if (buyButton != null) {
            buyButton.setEnabled(false);
            // Alpha 120 of 255 dims the icon to about 47% while the button is disabled; the enable
            // methods restore 255.
            buyButton.getDrawable().setAlpha(120);
        }
    }

    @UiThread
    protected void enableBtnAchat() {
        if (buyButton != null) {
            buyButton.setEnabled(true);
            buyButton.getDrawable().setAlpha(255);
        }
    }

    @UiThread
    protected void disableBtnPartage() {
        if (shareButton != null) {
            shareButton.setEnabled(false);
            shareButton.getDrawable().setAlpha(120);
        }
    }

    @UiThread
    protected void enableBtnPartage() {
        if (shareButton != null) {
            shareButton.setEnabled(true);
            shareButton.getDrawable().setAlpha(255);
        }
    }

//     FONCTION CONTACT

    protected void setDefaultCover() {
        currentCover = pochettedefaut != null ? AppConfig.getInstance(this).images.get(pochettedefaut) : getResources().getDrawable(R.drawable.default_cover);
        currentCoverURL = null;
        makeCover();
    }

    protected void sendSMS() {
        // The number is appended as is, without encoding, into an "sms:" URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + smsNumber)));
    }

    protected void sendEmail() {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("plain/text");
        String[] sendTo = {emailAddress};
        email.putExtra(Intent.EXTRA_EMAIL, sendTo);
        email.putExtra(Intent.EXTRA_SUBJECT, "");
        startActivity(Intent.createChooser(email, getString(R.string.send_mail)));
    }

    protected void sendCall() {
        Uri number = Uri.parse("tel:" + phoneNumber);
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        startActivity(callIntent);

    }

    // Fonction réseau
    private boolean isOnWifiNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Decides the automatic HD choice in setFluxQuality: connected Wi-Fi means HD.
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return wifiInfo.isConnected();
    }

    //FONCTION GERANT LE CYCLE DE VIE DE L'APPLI ANDROID
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lifecycle overrides below only call through; setup happens in init.
        super.onCreate(savedInstanceState);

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

    @Override
    public void onBackPressed() {
        // Leaving requires confirmation. The dialog cannot be dismissed by tapping outside it, and
        // "cancel" simply closes it.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.leave_app))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.leave), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        quitter();
                    }
                })
                .setNegativeButton(getString(R.string.cancel),
                        null)
                .show();
    }

    private void quitter() {
        try {
            // purge only drops cancelled tasks from the timer queue. If either step throws, the
            // process exits at once.
            if (timer_reveil != null) {
                timer_reveil.purge();
            }

            mMediaBrowser.disconnect();
        }catch(Exception e) {
            System.exit(0);
        }

        finish();
        // finish is followed by System.exit, ending the whole process.
        System.exit(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also runs when the activity is destroyed without quitter.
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
    // FONCTION DIVERSES

    @Override
    public MediaBrowserCompat getMediaBrowser() {
        // Exposes the browser through the MediaBrowserProvider interface.
        return mMediaBrowser;
    }

    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {

        // An existing controller on this activity is reused. In either case the playback callback
        // is registered on it, so button state follows the session from here on.
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController == null) {
            mediaController = new MediaControllerCompat(this, token);
            MediaControllerCompat.setMediaController(this, mediaController);
        }

        mediaController.registerCallback(mMediaControllerCallback);
    }

    /**
     * Calls the API for each endpoint name passed to execute and returns the parsed JSON per
     * endpoint. An endpoint that fails is logged and left out of the map, so onPostExecute simply
     * skips it.
     */
    private class APIRKAsync extends AsyncTask<String, Void, Map<String, JSONObject>> {
        private Map<String, String> params;
        private Song song;

        private APIRKAsync(Song song, String flux_id) {
            super();
            this.song = song;
            params = new HashMap<>();
            // Without a song only flux_id is sent, which is how initMainRadio asks for the current
            // title.
            if (song != null) {
                params.put("artist", song.artiste);
                params.put("title", song.titre);
            }
            params.put("flux_id", flux_id);
        }

        @Override
        protected Map<String, JSONObject> doInBackground(String... strings) {
            Map<String, JSONObject> results = new HashMap<>();
            for (String endpoint : strings) {
                try {
                    String urlParameters = "";
                    // URL shape: base + endpoint + "?appid=…&app=android&apikey=…", then
                    // "&key=value" for each parameter in HashMap order, values URL-encoded. A null
                    // artist or title makes encode throw, so that endpoint is dropped.
                    String urlString = LectureTheme3.this.getString(R.string.API_RK_ACCOUNTS_URL) + endpoint + "?appid=" +
                            configGenerale.get("idapplications") + "&app=android&apikey=" +
                            LectureTheme3.this.getString(R.string.API_RK_ACCOUNTS_KEY);
                    if (params != null) {
                        for(Map.Entry<String, String> e : params.entrySet()){
                            urlParameters += "&" + e.getKey() + "=" + URLEncoder.encode(e.getValue());
                        }
                    }
                    urlString += urlParameters;

                    URL url = new URL(urlString);
                    HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                    InputStream in = c.getInputStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(in));
                    String line = "";
                    String output = "";
                    try {
                        // Lines are joined without their line breaks, which leaves valid JSON
                        // intact. A read error leaves output empty, and the JSONObject constructor
                        // then throws into the outer catch.
                        while ((line = r.readLine()) != null) {
                            output += line;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        output = "";
                    }
                    in.close();
                    results.put(endpoint, new JSONObject(output));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return results;
        }

        @Override
        protected void onPostExecute(Map<String, JSONObject> results) {
            super.onPostExecute(results);

            // Expects {"results": {"title", "artist", "image", "url"}}. The text "null", or an
            // empty url, is turned into a real null. Any parse failure resets the display via
            // setTitrage(null).
            if (results.containsKey("getcurrenttitle")) {
                try {
                    JSONObject response = results.get("getcurrenttitle").getJSONObject("results");

                    String pochette = response.getString("image");
                    if (pochette.equals("null")) pochette = null;

                    String lien_achat = null;
                    if (response.has("url")) {
                        lien_achat = response.getString("url");
                        if (lien_achat.equals("null") || lien_achat.equals("")) {
                            lien_achat = null;
                        }
                    }

                    Song song = new Song(response.getString("title"),
                            response.getString("artist"),
                            pochette,
                            lien_achat);
                    setTitrage(song);
                } catch (Exception ex) {
                    setTitrage(null);
                }
            }

            if (results.containsKey("getcover")) {
                try {
                    JSONObject response = results.get("getcover");
                    String url = "";
                    // Expects {"code": "success", "results": url}. Any other code leaves url
                    // empty, so the Ion load fails and falls back to the default cover.
                    if (response != null && response.getString("code").equals("success")) {
                        url = response.getString("results");
                    }

                    Ion.with(LectureTheme3.this)
                            .load(url)
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    if (e == null) {
                                        if(theme3_coverType.equals("square"))
                                            cover.setImageBitmap(result);
                                        else
                                            roundCover.setImageBitmap(result);
                                    } else {
                                        setDefaultCover();
                                    }

                                }
                            });


                } catch (Exception ex) {
                    setDefaultCover();
                }
            }

            if (results.containsKey("getbuylinkitunes")) {
                try {
                    JSONObject response = results.get("getbuylinkitunes");
                    // A successful reply stores the link on the track it was asked for and, if
                    // that track is still the current one, enables buying. A failure in parsing
                    // disables it, and a non-success code leaves the button as it was.
                    if (response != null && response.getString("code").equals("success")) {
                        String lienAchat = response.getString("results");
                        if (lienAchat != null) {
                            song.lien_achat = lienAchat;
                            if (song == currentTrack) {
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


    // tache de fond pour les reveils
    private final TimerTask timerTaskReveil = new TimerTask() {
        // Alarms are stored as JSON strings "reveil0", "reveil1", and so on under "reveils".
        // Reading stops at the first missing index. Key "0" is the enabled flag, keys "1" to "7"
        // follow Calendar.DAY_OF_WEEK (Sunday is 1), and "9" is the hour as "HH:mm".
        public void run() {
            SharedPreferences mesReveils = getSharedPreferences("reveils", Context.MODE_PRIVATE);
            int mesReveilsCount = mesReveils.getInt("count", 0);
            if (mesReveilsCount > 0) {

                String reveil = mesReveils.getString("reveil0", "");
                Calendar calendar = Calendar.getInstance();
                int seconds = calendar.get(Calendar.SECOND);
                int minutes = calendar.get(Calendar.MINUTE);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

                // Fields are not zero-padded, so 7:05:03 becomes "7:5:3". The lenient
                // SimpleDateFormat parse still reads it as 07:05:03.
                String hourNow = String.valueOf(hour) + ":" + String.valueOf(minutes)
                        + ":" + String.valueOf(seconds);

                int i = 1;
                while (reveil != "") {
                    JSONObject reveilJSON;
                    // These values are reset for each alarm, so a JSON error leaves them empty and
                    // that alarm cannot fire.
                    String reglageReveil = "";
                    String jourActif = "";
                    String hourReveil = "";
                    try {
                        reveilJSON = new JSONObject(reveil);
                        hourReveil = reveilJSON.getString("9") + ":00";
                        reglageReveil = reveilJSON.getString("0");
                        jourActif = reveilJSON.getString(String.valueOf(dayOfWeek));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (reglageReveil.equals("1") && jourActif.equals("1")) {
                        SimpleDateFormat date_format = new SimpleDateFormat("HH:mm:ss");
                        try {
                            java.util.Date d1 = date_format.parse(hourNow);
                            java.util.Date d2 = date_format.parse(hourReveil);

                            // Both times are parsed onto the same base day, so the difference
                            // compares times of day only. Alarm "07:30" becomes 07:30:00; at
                            // 7:30:10 the diff is 10, inside ±15, so playback starts if nothing is
                            // playing.
                            long diff = (d1.getTime() - d2.getTime()) / 1000;

                            if (diff <= 15 && diff >= -15 && !isPlaying) {
                                playButton();
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }


                    reveil = mesReveils.getString("reveil" + String.valueOf(i), "");
                    i++;
                }
            }
        }
    };
    /**
     * Lists every stream in the drawer and handles row taps itself. Data comes from getAllRadios,
     * not ArrayAdapter's own storage, which is why count and item lookups are overridden.
     */
    private class FluxItemAdapter extends ArrayAdapter<MediaMetadataCompat> implements View.OnClickListener {
        private final List<MediaMetadataCompat> streamList;
        private final int textViewLayoutId;


        private FluxItemAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            textViewLayoutId = textViewResourceId;

            streamList = mMusicProvider.getAllRadios();
        }


        @Override
        public int getCount() {
            return streamList.size();
        }

        @Override
        public MediaMetadataCompat getItem(int i) {
            return streamList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderFlux holder;
            // Rows are inflated once and then recycled, with their child views cached in a
            // ViewHolderFlux stored as the tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(textViewLayoutId, null);

                holder = new ViewHolderFlux();
                holder.titreflux = convertView.findViewById(R.id.titreflux);
                holder.logoflux = convertView.findViewById(R.id.logoflux);
                holder.flux_separator = convertView.findViewById(R.id.flux_separator);
                holder.content_flux_cell = convertView.findViewById(R.id.content_flux_cell);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderFlux) convertView.getTag();
            }
            // The tap handler is the adapter itself; it finds the row from holder.position,
            // refreshed here for each binding.
            convertView.setOnClickListener(this);
            MediaMetadataCompat mediaItem = streamList.get(position);

            String nomFlux = mediaItem.getString(MediaMetadataCompat.METADATA_KEY_TITLE);

            holder.idFlux = mediaItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

            // individualisation de la cellule
            holder.titreflux.setTextColor(Color.parseColor(menuColor));
            int color = Color.parseColor(menuColor);
            // The separator uses the menu colour at 30% of its alpha. An opaque colour, alpha 255,
            // gives round(76.5) = 77.
            int alpha = Math.round(Color.alpha(color) * 0.3f);
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            holder.flux_separator.setBackgroundColor(Color.argb(alpha, red, green, blue));


            holder.position = position;

            // Rows show either the stream logo or its name, following the same fluxlogo flag as
            // the header.
            if(fluxlogo){
                holder.logoflux.setImageDrawable(getDrawableFromMetadata(mediaItem));
            }else
                holder.titreflux.setText(nomFlux);

            // The playing stream's row gets a light dark overlay (alpha 30); all others are
            // transparent.
            if(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                    .equals(mediaItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)))
                holder.content_flux_cell.setBackgroundColor(Color.argb(30, 0, 0, 0));
            else
                holder.content_flux_cell.setBackgroundColor(Color.TRANSPARENT);
            return convertView;
        }

        @Override
        public void onClick(View view) {
            drawer_layout.closeDrawer(right_view);

            int pos = ((ViewHolderFlux) view.getTag()).position;
            // The same position indexes both listStreamsDetails and streamList, so the two lists
            // must stay aligned.
            streamDetailsForHD = listStreamsDetails.get(pos);
            activeRadio = streamList.get(pos);
            // Redraws the rows so the shaded highlight moves to the new stream.
            notifyDataSetChanged();

            // Runs before playback so the new stream starts with the URL chosen by the current
            // mode.
            setFluxQuality();


            MediaControllerCompat controller = MediaControllerCompat.getMediaController(LectureTheme3.this);
            if (controller != null) {
                // Playback switches immediately; while the browser is disconnected, only the
                // selection changes.
                controller.getTransportControls().playFromMediaId(
                        activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), activeRadio.getBundle());
            }
//            refresh le bon logo lors du click
            if(fluxlogo)
                streamLogo.setImageDrawable(getDrawableFromMetadata(activeRadio));
            else
                streamName.setText(((ViewHolderFlux) view.getTag()).titreflux.getText());
        }


    }

    /**
     * Caches the child views of a drawer row, along with the row's position for the tap handler.
     */
    static class ViewHolderFlux {
        ImageView logoflux;
        TextView titreflux;
        LinearLayout content_flux_cell;
        View flux_separator;
        String idFlux;
        int position;
    }
}
