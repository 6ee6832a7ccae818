package com.zenrano.comdataradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.FileOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.StationBackend;

/** Issue 5: the menu (drawer, MenuActivity_) and the tab screens it opens, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MenuTabsTest {

    private final String config = System.getProperty("backend.config");

    @After
    public void restoreConfig() {
        if (config == null) {
            System.clearProperty("backend.config");
        } else {
            System.setProperty("backend.config", config);
        }
    }

    /** Themes 2 and 3: the drawer's rows open the tabs' screens, where the header's menu button opens it and the content slides. */
    @Test
    public void drawerOpensTabScreens() throws Exception {
        Activity player = start("theme2");
        player.findViewById(R.id.btn_menu).performClick();
        assertTrue(opens(player));
        Activity actus = tap(player, "Actualités");
        assertEquals(ActusActivity_.class, actus.getClass());
        assertEquals("#263238", actus.getIntent().getStringExtra("headerColor"));
        assertEquals(1, actus.getIntent().getIntExtra("idonglet", -1));
        assertEquals(Color.argb(30, 0, 0, 0), ((ColorDrawable) row(actus, 1).findViewById(R.id.content_menu_cell).getBackground()).getColor());
        actus.findViewById(R.id.btn_slidingmenu).performClick();
        assertTrue(opens(actus));
        assertTrue(actus.findViewById(R.id.content_frame).getTranslationX() > 0);
    }

    /** Theme 3's header menu button opens the drawer; a tab type without a branch (radio) opens the theme's player. */
    @Test
    public void themeThreeMenuButtonAndPlayerTab() throws Exception {
        Activity player = start("theme3");
        player.findViewById(R.id.menuButton).performClick();
        assertTrue(opens(player));
        assertEquals(LectureTheme3_.class, tap(player, "Direct").getClass());
    }

    /** Theme 1: the menu key and btn_menu open MenuActivity_, which lists the tabs; a tab type without a branch opens Lecture_. */
    @Test
    public void themeOneMenuScreen() throws Exception {
        Activity player = start("theme1");
        player.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(MenuActivity_.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        player.findViewById(R.id.btn_menu).performClick();
        Activity menu = AppHost.open(shadowOf(player).getNextStartedActivity());
        assertEquals(8, ((ListView) menu.findViewById(R.id.menu_liste)).getAdapter().getCount());
        assertEquals("Dédicaces", ((TextView) row(menu, 4).findViewById(R.id.titre)).getText().toString());
        assertEquals(Lecture_.class, tap(menu, "Direct").getClass());
    }

    /** News: the feed's two items (title, date); a tap opens the item with the header's colours and title; refresh reloads. */
    @Test
    public void newsListsFeedAndOpensItem() throws Exception {
        Activity actus = tap(menu("theme1"), "Actualités");
        ListView liste = actus.findViewById(R.id.liste);
        AppHost.waitFor(() -> liste.getAdapter().getCount() == 2);
        View item = liste.getAdapter().getView(1, null, liste);
        assertEquals("Les coulisses du studio", ((TextView) item.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Sat, 01 Jun 2024 16:00:00 GMT", ((TextView) item.findViewById(android.R.id.text2)).getText().toString());
        shadowOf(liste).performItemClick(1);
        Intent contenu = shadowOf(actus).getNextStartedActivity();
        assertEquals(ContenuActivity_.class.getName(), contenu.getComponent().getClassName());
        assertEquals(StationBackend.start().base() + "/pages/article2.html", contenu.getStringExtra("link"));
        assertEquals("#1A237E", contenu.getStringExtra("headerColor"));
        assertEquals("Actualités", contenu.getStringExtra("titre"));
        actus.findViewById(R.id.btn_refresh).performClick();
        SwipeRefreshLayout swipe = actus.findViewById(R.id.swipeContainer);
        assertTrue(swipe.isRefreshing());
        AppHost.waitFor(() -> !swipe.isRefreshing());
        assertEquals(2, liste.getAdapter().getCount());
    }

    /** A feed that fails to load leaves an empty list and the screen up. */
    @Test
    public void failingFeedLeavesEmptyList() throws Exception {
        Activity player = start("theme2");
        List<Map<String, Object>> onglets = (List<Map<String, Object>>) AppConfig.getInstance(player).properties.get("onglets");
        onglets.get(1).put("link", StationBackend.start().base() + "/rss/absent.xml");
        Activity actus = tap(player, "Actualités");
        SwipeRefreshLayout swipe = actus.findViewById(R.id.swipeContainer);
        AppHost.waitFor(() -> !swipe.isRefreshing());
        assertEquals(0, ((ListView) actus.findViewById(R.id.liste)).getAdapter().getCount());
        assertTrue(!actus.isFinishing());
    }

    /** The site tab shows its page and marks its own menu row, the HTML tab its text. */
    @Test
    public void siteAndHtmlTabsShowTheirPages() throws Exception {
        Activity menu = menu("theme2");
        Activity site = tap(menu, "Site web");
        assertEquals(ContenuActivity_.class, site.getClass());
        assertEquals(StationBackend.start().base() + "/pages/site.html", shadowOf((WebView) site.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(Color.argb(30, 0, 0, 0), ((ColorDrawable) row(site, 2).findViewById(R.id.content_menu_cell).getBackground()).getColor());
        Activity html = tap(menu, "La radio");
        assertEquals("La radio", ((TextView) html.findViewById(R.id.titre_header)).getText().toString());
        assertTrue(shadowOf((WebView) html.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("<h1>Radio Exemple Deux</h1>"));
    }

    /** A written dedication reaches the back end and the toast says so; an empty message is refused. */
    @Test
    public void dedicationSentAndEmptyOneRefused() throws Exception {
        Activity form = tap(menu("theme2"), "Dédicaces");
        List<Map<String, String>> received = StationBackend.start().dedicaces();
        int before = received.size();
        form.findViewById(R.id.envoyer).performClick();
        assertEquals(form.getString(R.string.dedicace_vide), toast());
        ((EditText) form.findViewById(R.id.nom)).setText("Léa");
        ((EditText) form.findViewById(R.id.message)).setText("Pour Max & Zoé : 100% amour");
        form.findViewById(R.id.envoyer).performClick();
        AppHost.waitFor(() -> form.getString(R.string.dedicace_merci).equals(toast()));
        assertEquals(before + 1, received.size());
        assertEquals(Map.of("nom", "Léa", "message", "Pour Max & Zoé : 100% amour"), received.get(before));
    }

    /** A recorded voice dedication reaches the back end; sending with nothing recorded is refused. */
    @Test
    public void voiceDedicationSentAndEmptyOneRefused() throws Exception {
        Activity screen = tap(menu("theme3"), "Dédicaces audio");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        List<byte[]> received = StationBackend.start().shoutouts();
        int before = received.size();
        screen.findViewById(R.id.envoyer).performClick();
        assertEquals(screen.getString(R.string.shoutout_vide), toast());
        screen.findViewById(R.id.enregistrer).performClick();
        // Robolectric's recorder writes no sound: the host puts one where it writes.
        byte[] son = Arrays.copyOf("#!AMR\n".getBytes(), 512);
        try (FileOutputStream out = new FileOutputStream(new File(screen.getCacheDir(), "dedicace.3gp"))) {
            out.write(son);
        }
        screen.findViewById(R.id.arreter).performClick();
        screen.findViewById(R.id.envoyer).performClick();
        AppHost.waitFor(() -> screen.getString(R.string.dedicace_merci).equals(toast()));
        assertEquals(before + 1, received.size());
        assertArrayEquals(son, received.get(before));
    }

    /** Runs the app on that sample config to the player it opens. */
    private static Activity start(String theme) throws Exception {
        System.setProperty("backend.config", theme);
        AppHost.prepare();
        return AppHost.launch();
    }

    /** The screen that holds the menu from the app's start: the player's drawer in themes 2 and 3, MenuActivity_ in theme 1. */
    private static Activity menu(String theme) throws Exception {
        Activity player = start(theme);
        if (!theme.equals("theme1")) {
            return player;
        }
        player.findViewById(R.id.btn_menu).performClick();
        return AppHost.open(shadowOf(player).getNextStartedActivity());
    }

    /** The menu row at that position, as the menu list builds it. */
    private static View row(Activity screen, int position) {
        ListView rows = screen.findViewById(R.id.menu_liste);
        return rows.getAdapter().getView(position, null, rows);
    }

    /** Taps the menu row with that title and opens the screen it starts. */
    private static Activity tap(Activity screen, String titre) {
        for (int i = 0; ; i++) {
            View row = row(screen, i);
            if (((TextView) row.findViewById(R.id.titre)).getText().toString().equals(titre)) {
                row.performClick();
                return AppHost.open(shadowOf(screen).getNextStartedActivity());
            }
        }
    }

    /** Runs the left drawer's opening (Robolectric draws no frames, so the test scrolls it) and tells whether it ends open. */
    private static boolean opens(Activity screen) {
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    /** The message of the last custom toast shown. */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.contenuToast)).getText().toString();
    }
}
