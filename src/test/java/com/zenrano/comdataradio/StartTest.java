/*
 * Robolectric tests that run the app from its launcher against sample configs and check which
 * player activity each theme opens, that theme 3's two-colour background redraws for its current
 * size, that an English config puts the player's texts into English, and how AppConfig parses a
 * plist. The tests steer behaviour through backend.* system properties. The @After hook puts back
 * the copy of the properties taken when the test instance was built, so one test's settings never
 * reach the next.
 */
package com.zenrano.comdataradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The start (splash, status, config download, the theme's player) and the config it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit 4 makes a new instance for each test, so this copy is always the properties as they
     * stood before the current test.
     */
    private final Properties settings = (Properties) System.getProperties().clone();

    @After
    public void restoreSettings() {
        System.setProperties(settings);
    }

    @Test
    public void theme1StartsLecture() throws Exception {
        start("theme1", Lecture_.class, R.id.titre);
    }

    @Test
    public void theme2StartsLectureTheme2() throws Exception {
        start("theme2", LectureTheme2_.class, R.id.titre);
    }

    @Test
    public void theme3StartsLectureTheme3() throws Exception {
        start("theme3", LectureTheme3_.class, R.id.currentTitle);
    }

    /** Theme 3's two-colour background: each redraw paints the split for the background's size. */
    @Test
    public void theme3BicolorBackgroundFollowsItsSize() throws Exception {
        AppHost.prepare();
        System.setProperty("backend.config", "theme3");
        Intent intent = new Intent(AppHost.launch().getIntent()).putExtra("theme3_backgroundType", "bicolor");
        ConstraintLayout fond = AppHost.open(intent).findViewById(R.id.background);
        Theme3Configurator.CanvasView haut = null;
        // The loop goes from the last child down and never breaks, so the view it keeps is the
        // CanvasView with the lowest index among the background's children.
        for (int i = fond.getChildCount() - 1; i >= 0; i--) {
            if (fond.getChildAt(i) instanceof Theme3Configurator.CanvasView) {
                haut = (Theme3Configurator.CanvasView) fond.getChildAt(i);
            }
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        fond.layout(0, 0, 100, 100);
        haut.onDraw(canvas);
        // The second layout halves the height, so the second draw has to rebuild the path: 0.57 of
        // 50 is 28.5, while a path left from the 100-high layout would end at 57.
        fond.layout(0, 0, 100, 50);
        haut.onDraw(canvas);
        RectF peint = new RectF();
        haut.path.computeBounds(peint, true);
        assertEquals(50 * 0.57, peint.bottom, 0.01);
    }

    /** A config whose lang is "en": the player's buttons and its playback errors are in English. */
    @Test
    public void englishConfigShowsEnglishPlayer() throws Exception {
        AppHost.prepare();
        System.setProperty("backend.lang", "en");
        Lecture player = (Lecture) AppHost.launch();
        assertEquals("Share", ((TextView) player.findViewById(R.id.btn_partager)).getText().toString());
        // The URL of the first stream in the player's list is the one that play will open.
        String flux = (String) player.listStreamsDetails.get(0).get("urlFlux");
        // Any later prepare of this data source throws IOException("refused"), so the play click
        // gives the error toast whose English text is then awaited.
        ShadowMediaPlayer.addException(DataSource.toDataSource(flux), new IOException("refused"));
        player.playButton.performClick();
        AppHost.waitFor(() -> "Cannot play the stream (java.io.IOException: refused)".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the app from its launcher with a sample config; its player shows the first stream's track. */
    private static void start(String sample, Class<? extends Activity> player, int titre) throws Exception {
        AppHost.prepare();
        System.setProperty("backend.config", sample);
        // One slot for the whole run: each stream reports its first track.
        System.setProperty("backend.trackSeconds", "2000000000");
        Activity screen = AppHost.launch();
        // The launcher must go straight to the theme's player class, not stop on another screen.
        assertEquals(player, screen.getClass());
        // Seconds since the epoch are still below 2,000,000,000, so the back end's slot is 0 and 0
        // modulo the track count picks track 0.
        AppHost.waitFor(() -> ((TextView) screen.findViewById(titre)).getText().toString().equals("Premier Matin"));
        TextView nomflux = screen.findViewById(R.id.nomflux);
        // A player layout without R.id.nomflux skips the stream-name check.
        if (nomflux != null) {
            assertEquals("Exemple Direct", nomflux.getText().toString());
        }
    }

    @Test
    public void appConfigParsesTabsAndStreams() throws Exception {
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        // A new AppConfig has no properties until a plist has been stored.
        assertNull(config.properties);
        // A truncated plist is refused and leaves properties null, so a failed parse never
        // replaces the config.
        assertFalse(config.storePlist("<plist><dict><key>themeGeneral</key>"));
        assertNull(config.properties);

        // The path is relative to the working directory, and the file is read directly rather than
        // served.
        assertTrue(config.storePlist(Files.readString(Path.of("stubs/backend/data/theme2.plist"))));
        assertEquals("2", config.properties.get("themeGeneral"));
        List<String> types = new ArrayList<>();
        for (Map<String, Object> onglet : (List<Map<String, Object>>) config.properties.get("onglets")) {
            types.add((String) onglet.get("type"));
        }
        assertEquals(List.of("radio", "rss", "site", "html", "dedicaces", "dedicacesaudio", "livefeed", "reveil"), types);
        assertEquals("radio", config.getFirstOnglet().getType());
        List<Map<String, Object>> flux = (List<Map<String, Object>>)
                ((List<Map<String, Object>>) config.properties.get("onglets")).get(0).get("flux");
        assertEquals("Exemple Direct", flux.get(0).get("nomFlux"));
        // ${base} stays as written because only the back end's text() replaces it.
        assertEquals("${base}/streams/direct-hd.mp3", flux.get(0).get("urlFluxHD"));
        assertEquals("Exemple Jazz", flux.get(1).get("nomFlux"));
        // A stream without an HD entry gives null, not an empty string.
        assertNull(flux.get(1).get("urlFluxHD"));
    }
}
