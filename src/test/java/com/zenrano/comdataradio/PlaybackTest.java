/*
 * Starts the app on one of three sample configs named by the backend.config system property, then
 * drives the player activity it opens by clicking views and checks the MediaControllerCompat
 * playback state, view visibility, drawables and the data source of the newest ShadowMediaPlayer.
 * setUp registers a create listener that appends each media player's shadow to lecteurs, and
 * assertJoue reads the last entry, so it only means something after the play it checks has created
 * its player. lancer waits for a stream list and a controller, jouer clicks and waits for
 * STATE_PLAYING, and attendre lets the main looper's clock run while it waits. tearDown clears
 * backend.config after each test.
 */
package com.zenrano.comdataradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.zenrano.comdataradio.autov2.MusicService;

/** Issue 3: playback on the three players, from the app's start with the sample configs. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** The media players MusicService made, oldest first. */
    private final List<ShadowMediaPlayer> lecteurs = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // The listener is set before any activity starts, so the first player MusicService creates
        // is already captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lecteurs.add(shadow));
    }

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so a config left here would otherwise reach
        // later test classes.
        System.clearProperty("backend.config");
    }

    @Test
    public void playThenPauseOnTheme1() {
        Lecture player = (Lecture) lancer("theme1");
        player.playButton.performClick();
        // AppHost.waitFor is used directly, without attendre's clock advance, so the check can see
        // STATE_BUFFERING before media preparation moves the state on to playing.
        AppHost.waitFor(() -> etat(player) == PlaybackStateCompat.STATE_BUFFERING);
        assertEquals(View.VISIBLE, player.loader.getVisibility());
        assertEquals(View.INVISIBLE, player.playButton.getVisibility());
        // btn_vide is tapped while buffering: playback must end in STATE_PAUSED and the button
        // must hide again.
        player.btn_vide.performClick();
        attendre(() -> etat(player) == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(View.INVISIBLE, player.btn_vide.getVisibility());

        // The second play must reach the player, and the latest media player must be on the first
        // stream's urlFlux, the SD address on the default network.
        jouer(player, player.playButton);
        assertJoue(player.listStreamsDetails.get(0).get("urlFlux"));
        assertEquals(View.INVISIBLE, player.loader.getVisibility());
        // getCreatedFromResId tells which drawable the background was inflated from: stop1 while
        // playing, play1 once paused.
        assertEquals(R.drawable.stop1, shadowOf(player.playButton.getBackground()).getCreatedFromResId());
        player.playButton.performClick();
        attendre(() -> etat(player) == PlaybackStateCompat.STATE_PAUSED);
        // The newest media player, the one just paused, must no longer be playing.
        assertFalse(lecteurs.get(lecteurs.size() - 1).isReallyPlaying());
        assertEquals(R.drawable.play1, shadowOf(player.playButton.getBackground()).getCreatedFromResId());
    }

    @Test
    public void secondStreamFromTheDrawerOnTheme2() {
        LectureTheme2 player = (LectureTheme2) lancer("theme2");
        player.streamButton.performClick();
        // ouvert runs the drawer's slide by hand, because no frames are drawn to run it.
        attendre(() -> ouvert(player));
        // Row 1 is the second stream of the theme2 sample config.
        View ligne = ligne(player.flux_liste, 1);
        assertEquals("Exemple Jazz", ((TextView) ligne.findViewById(R.id.titreflux)).getText().toString());
        ligne.performClick();
        attendre(() -> etat(player) == PlaybackStateCompat.STATE_PLAYING);
        assertJoue(player.listStreamsDetails.get(1).get("urlFlux"));
        assertEquals("Exemple Jazz", player.nomflux.getText().toString());
        // Picking a stream closes the drawer; once it is closed, the picked row's cell must carry
        // a ColorDrawable of exactly this colour int.
        attendre(() -> !ouvert(player));
        View cellule = ligne(player.flux_liste, 1).findViewById(R.id.content_flux_cell);
        assertEquals(0x1E000000, ((ColorDrawable) cellule.getBackground()).getColor());
    }

    /** Mobile data gives SD; each tap on the HD button flips the URL the next play sends. */
    @Test
    public void hdButtonFlipsTheUrlPlayedOnTheme1() {
        Lecture player = (Lecture) lancer("theme1");
        // A width above zero means the HD button is laid out on theme 1; it starts on hd_off
        // because mobile data gives SD.
        assertTrue(player.bouton_hd.getLayoutParams().width > 0);
        assertEquals(R.drawable.hd_off, shadowOf(player.bouton_hd.getDrawable()).getCreatedFromResId());
        player.bouton_hd.performClick();
        assertEquals(R.drawable.hd_on, shadowOf(player.bouton_hd.getDrawable()).getCreatedFromResId());
        // After one flip to hd_on, the next play must send the first stream's urlFluxHD.
        jouer(player, player.playButton);
        assertJoue(player.listStreamsDetails.get(0).get("urlFluxHD"));

        // On theme 1 a flip only changes the next play, so playback is paused before flipping back
        // and playing again with urlFlux.
        player.playButton.performClick();
        attendre(() -> etat(player) == PlaybackStateCompat.STATE_PAUSED);
        player.bouton_hd.performClick();
        assertEquals(R.drawable.hd_off, shadowOf(player.bouton_hd.getDrawable()).getCreatedFromResId());
        jouer(player, player.playButton);
        assertJoue(player.listStreamsDetails.get(0).get("urlFlux"));
    }

    @Test
    public void hdButtonFlipsBackOnTheme2() {
        LectureTheme2 player = (LectureTheme2) lancer("theme2");
        player.bouton_hd.performClick();
        assertEquals(R.drawable.hd_on, shadowOf(player.bouton_hd.getDrawable()).getCreatedFromResId());
        // Two flips bring theme 2 back to hd_off, and the play then uses the SD urlFlux.
        player.bouton_hd.performClick();
        assertEquals(R.drawable.hd_off, shadowOf(player.bouton_hd.getDrawable()).getCreatedFromResId());
        jouer(player, player.playButton);
        assertJoue(player.listStreamsDetails.get(0).get("urlFlux"));
    }

    /** Wi-Fi gives HD; on theme 3 a flip replays at once; a stream without HD hides the button. */
    @Test
    public void wifiRuleAndStreamWithoutHdOnTheme3() {
        ConnectivityManager connectivite = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The Wi-Fi network is set before the app starts, so the quality rule already sees Wi-Fi
        // when the player opens.
        shadowOf(connectivite).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LectureTheme3 player = (LectureTheme3) lancer("theme3");
        // Theme 3 shows the HD state through alpha rather than drawables: 1.0 for HD, 0.7 for SD.
        assertEquals(1.0f, player.HDButton.getAlpha(), 0f);
        jouer(player, player.playButton);
        assertJoue(player.listStreamsDetails.get(0).get("urlFluxHD"));

        // The player count is taken first, so the wait below needs a new media player, the replay,
        // and not the old player still reporting STATE_PLAYING.
        int avant = lecteurs.size();
        player.HDButton.performClick();
        assertEquals(0.7f, player.HDButton.getAlpha(), 0f);
        attendre(() -> lecteurs.size() > avant && etat(player) == PlaybackStateCompat.STATE_PLAYING);
        assertJoue(player.listStreamsDetails.get(0).get("urlFlux"));

        // Row 1 is a stream with no HD address, so picking it must hide the HD button entirely.
        ligne(player.flux_liste, 1).performClick();
        assertEquals(View.GONE, player.HDButton.getVisibility());
    }

    /** Before the service answers, an HD tap switches the quality with no controller to call. */
    @Test
    public void hdTapBeforeTheServiceConnectsOnTheme3() {
        // Binding to MusicService is made to fail, so the activity never gets a media controller;
        // only the stream list is awaited here, unlike in lancer.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class));
        System.setProperty("backend.config", "theme3");
        LectureTheme3 player = (LectureTheme3) AppHost.launch();
        attendre(() -> player.flux_liste.getAdapter() != null);
        assertNull(MediaControllerCompat.getMediaController(player));
        player.HDButton.performClick();
        // Without Wi-Fi the button starts at 0.7 (SD); the tap must still switch it to 1.0 (HD)
        // and must not throw with no controller present.
        assertEquals(1.0f, player.HDButton.getAlpha(), 0f);
    }

    /**
     * A player that is destroyed (a rotation, another player opened) stops its alarm checks and
     * no longer follows the tracks and playback states of the one that takes its place.
     */
    @Test
    public void aDestroyedPlayerLetsGoOfItsTimerAndListeners() {
        for (String config : new String[] {"theme1", "theme2", "theme3"}) {
            // The stored config date is dropped, so that the splash downloads this config
            RuntimeEnvironment.getApplication().getSharedPreferences("radiokingpreferences", 0).edit().clear().commit();
            // joueur is the player the splash opened; it survives, and a second instance of the
            // same class is built below to be destroyed.
            Activity joueur = lancer(config);
            ActivityController<? extends Activity> vue = Robolectric.buildActivity(joueur.getClass(), joueur.getIntent()).setup();
            Activity detruit = vue.get();
            // The second instance must be connected to the service before it is destroyed, so that
            // it really had listeners to drop.
            attendre(() -> MediaControllerCompat.getMediaController(detruit) != null);
            // Theme 3 shows the track title in currentTitle; themes 1 and 2 use titre.
            TextView titre = detruit.findViewById(config.equals("theme3") ? R.id.currentTitle : R.id.titre);
            vue.pause().stop().destroy();

            Timer alarmes = ReflectionHelpers.getField(detruit, "timer_reveil");
            // Timer.schedule throws IllegalStateException once the timer has been cancelled, so
            // this proves destroy cancelled timer_reveil.
            assertThrows(IllegalStateException.class, () -> alarmes.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0));
            // The field is read by reflection because joueur's class differs for each config.
            View bouton = ReflectionHelpers.getField(joueur, "playButton");
            jouer(joueur, bouton);
            // The service's now-playing answers have all come in before the track is changed
            ThreadPoolExecutor taches = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            attendre(() -> taches.getActiveCount() == 0 && taches.getQueue().isEmpty());
            shadowOf(Looper.getMainLooper()).idle();
            // Writing CURRENT_METADATA to the CURRENT_TRACK preferences is the change the players
            // follow; idling the looper delivers it.
            joueur.getSharedPreferences("CURRENT_TRACK", 0).edit().putString("CURRENT_METADATA", "{\"CURRENT_TITLE\":\"Autre\"}").commit();
            shadowOf(Looper.getMainLooper()).idle();
            // Only the surviving player may show the new title; the destroyed one's view must keep
            // its old text, and its isPlaying must stay false although playback started.
            assertEquals("Autre", ((TextView) joueur.findViewById(titre.getId())).getText().toString());
            assertFalse(titre.getText().toString().equals("Autre"));
            assertFalse(ReflectionHelpers.<Boolean>getField(detruit, "isPlaying"));
            // Playback is paused again, so the next config starts with the service not playing.
            bouton.performClick();
            attendre(() -> etat(joueur) == PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Test
    public void volumeSliderAndKeysOnTheme3() {
        LectureTheme3 player = (LectureTheme3) lancer("theme3");
        AudioManager audio = player.getSystemService(AudioManager.class);
        // Moving the slider to 3 must set STREAM_MUSIC's volume to 3.
        player.volumeBar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        jouer(player, player.playButton);
        // The volume is set to 9 outside the bar; after the volume key is released, the bar must
        // show 9, matching the stream's volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(9, player.volumeBar.getProgress());
    }

    @Test
    public void autoPlayStartsOnTheme2() {
        // A copy of the launched player's intent with autoPlay set to YES opens a fresh player;
        // attendre lets the delayed auto-play run.
        Intent intent = new Intent(lancer("theme2").getIntent()).putExtra("autoPlay", "YES");
        Activity player = AppHost.open(intent);
        attendre(() -> etat(player) == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void rssPlayPausesOnTheme3() {
        LectureTheme3 player = (LectureTheme3) lancer("theme3");
        jouer(player, player.playButton);
        // Theme 3's play button is a text button whose label is the fa_pause or fa_play string.
        assertEquals(player.getString(R.string.fa_pause), player.playButton.getText().toString());
        // Setting RSSPlay to 1 in flux_info is enough to make the playing player pause.
        player.getSharedPreferences("flux_info", 0).edit().putInt("RSSPlay", 1).commit();
        attendre(() -> etat(player) == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(player.getString(R.string.fa_play), player.playButton.getText().toString());
    }

    /** Back asks; Cancel stays; Leave disconnects from the service and ends the process. */
    @Test
    public void backAsksThenLeaveQuitsOnTheme2() {
        LectureTheme2 player = (LectureTheme2) lancer("theme2");
        player.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.leave_app), shadowOf(question).getMessage().toString());
        // The negative button must close the question and keep the activity running and still
        // connected to the media browser.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(question.isShowing() || player.isFinishing());
        assertTrue(player.getMediaBrowser().isConnected());

        player.onBackPressed();
        // This manager allows every permission check, so it can later be removed with null, but
        // turns System.exit into a SecurityException that carries the status, so the test process
        // is not ended.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if Leave did not call System.exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so other tests run without the exit trap.
            System.setSecurityManager(null);
        }
        // Before exiting, Leave must have finished the activity and disconnected it from the
        // service.
        assertTrue(player.isFinishing());
        assertFalse(player.getMediaBrowser().isConnected());
    }

    /** Starts the app on that sample config and waits until its player has streams and a controller. */
    private static Activity lancer(String config) {
        System.setProperty("backend.config", config);
        BaseActivity player = (BaseActivity) AppHost.launch();
        // The adapter shows the streams are loaded; the controller shows MusicService is
        // connected, which etat needs.
        attendre(() -> player.flux_liste.getAdapter() != null && MediaControllerCompat.getMediaController(player) != null);
        return player;
    }

    private static void jouer(Activity player, View playButton) {
        playButton.performClick();
        attendre(() -> etat(player) == PlaybackStateCompat.STATE_PLAYING);
    }

    private void assertJoue(Object url) {
        // The newest media player is the one the last play created.
        ShadowMediaPlayer lecteur = lecteurs.get(lecteurs.size() - 1);
        // Both sides go through DataSource, so the URL is compared the way ShadowMediaPlayer
        // records it.
        assertEquals(DataSource.toDataSource(url.toString()), lecteur.getDataSource());
        assertTrue(lecteur.isReallyPlaying());
    }

    private static int etat(Activity player) {
        PlaybackStateCompat etat = MediaControllerCompat.getMediaController(player).getPlaybackState();
        // -1 matches no STATE_ constant, so with no state yet a caller that compares with a state
        // just keeps waiting.
        return etat == null ? -1 : etat.getState();
    }

    /** Whether the stream drawer is open once its slide has run (Robolectric draws no frames to run it). */
    private static boolean ouvert(BaseActivity player) {
        // computeScroll moves the drawer's slide on, so isDrawerOpen reflects where the slide
        // ends.
        player.drawer_layout.computeScroll();
        return player.drawer_layout.isDrawerOpen(player.right_view);
    }

    private static View ligne(ListView liste, int position) {
        // populateItems turns the adapter's items into child views, so getChildAt(position)
        // returns that row.
        shadowOf(liste).populateItems();
        return liste.getChildAt(position);
    }

    /** Waits letting the app's clock run too (media preparation, delayed auto-play). */
    private static void attendre(Supplier<Boolean> condition) {
        AppHost.waitFor(() -> {
            // Each check first runs 100 ms of main-looper time, so delayed tasks make progress
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.get();
        });
    }
}
