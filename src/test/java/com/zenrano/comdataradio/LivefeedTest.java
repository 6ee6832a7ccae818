/*
 * Exercises the live-feed screen, opened from the theme-2 player's drawer, against StationBackend,
 * which the tests steer through system properties. backend.feedTop sets the newest item served,
 * and backend.data points at the data directory the back end reads. launch() starts the player,
 * then each test opens a feed through openFeed, which records its activity controller so reset()
 * can tear down any screen still alive. Tests read rows that the list adapter builds fresh and
 * cover row types and contents, polling and pull-to-refresh, votes and refusals, sharing, the
 * screens that photos, videos and links open, and rows without photo sizes.
 */
package com.zenrano.comdataradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.StationBackend;

/**
 * Issue 6, the live feed, opened from the theme-2 player's left drawer. The stand-in's feed holds
 * items 1 to 15, newest first; backend.feedTop 9 leaves 10 to 15 out, so position p shows item 9 - p.
 */
@RunWith(RobolectricTestRunner.class)
public class LivefeedTest {

    /**
     * The theme-2 player started in launch(); openFeed finds the feed row in its drawer.
     */
    private Activity player;
    /**
     * Root URL of the running back end; expected links and the vote read-back are built on it.
     */
    private String base;
    /**
     * Every feed screen a test built, in order, so reset() can destroy the ones still open and a
     * test can reach an earlier screen by index.
     */
    private final List<ActivityController<LivefeedActivity_>> feeds = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        // The config must be set before prepare and launch; feedTop, by contrast, is read by the
        // back end on each request, as the timer test shows by raising it mid-test.
        System.setProperty("backend.config", "theme2");
        System.setProperty("backend.feedTop", "9");
        AppHost.prepare();
        base = StationBackend.start().base();
        player = AppHost.launch();
    }

    @After
    public void reset() {
        for (ActivityController<LivefeedActivity_> feed : feeds) {
            // The timer test destroys its first screen itself, so only screens still alive are
            // torn down here.
            if (!feed.get().isDestroyed()) {
                feed.pause().stop().destroy();
            }
        }
        // the image helper's pending downloads outlive the test; one left pending blocks its URL
        AppHost.waitFor(() -> UrlImageViewHelper.getPendingDownloads() == 0);
        // Clearing these keeps a later test from inheriting a shortened feed or another data
        // directory.
        System.clearProperty("backend.feedTop");
        System.clearProperty("backend.data");
    }

    @Test
    public void feedShowsEachItemWithTheRowOfItsType() {
        // With feedTop 9, positions 0 to 8 show items 9 down to 1: position 0 is item 9, a video,
        // and position 8 is item 1.
        ListView liste = openFeed(9);
        View video = row(liste, 0), resultat = row(liste, 2), tweet = row(liste, 3), facebook = row(liste, 4);
        assertEquals("Les coulisses du studio", text(video, R.id.titre_contenu));
        assertEquals(player.getString(R.string.watch_video), text(video, R.id.bouton_contenu));
        assertEquals(player.getString(R.string.listen_podcast), text(row(liste, 1), R.id.bouton_contenu));
        assertEquals("Matin : 63 %\nSoir : 37 %", text(resultat, R.id.resultats));
        assertEquals("En direct jusqu'à midi avec Julie", text(tweet, R.id.message));
        assertEquals(View.VISIBLE, facebook.findViewById(R.id.photo).getVisibility());
        assertEquals(player.getString(R.string.more_infos), text(facebook, R.id.lien));
        // Position 5 holds a poll that is already closed, so its button reads survey_complete and
        // is disabled, while the poll at position 6 is still open.
        Button closed = row(liste, 5).findViewById(R.id.bouton_participer_sondage);
        assertEquals(player.getString(R.string.survey_complete), closed.getText().toString());
        assertFalse(closed.isEnabled());
        assertTrue(row(liste, 6).findViewById(R.id.bouton_participer_sondage).isEnabled());
        assertEquals(View.VISIBLE, row(liste, 8).findViewById(R.id.photo).getVisibility());
        // a null auteur falls back to auteur_nom; every row has a date
        assertEquals("Julie", text(video, R.id.auteur));
        assertEquals("@radioexemple", text(tweet, R.id.auteur));
        for (int p = 0; p < 9; p++) {
            assertFalse(text(row(liste, p), R.id.date).isEmpty());
        }
    }

    @Test
    public void eachTypeMapsToItsRow() {
        ListView liste = openFeed(9);
        // videos and podcasts (any other type: content), resultat, tweet, facebook, then four perso
        int[] rows = {1, 1, 4, 3, 2, 0, 0, 0, 0};
        for (int p = 0; p < 9; p++) {
            // getItemViewType picks which row layout the adapter inflates for each position.
            assertEquals(rows[p], liste.getAdapter().getItemViewType(p));
        }
    }

    @Test
    public void timerBringsOnlyNewerItemsOnTopWhileTheScreenIsOpen() throws Exception {
        // This first screen is destroyed before feedTop moves, so it must keep its 9 items while
        // the second screen polls.
        ListView leftListe = openFeed(9);
        feeds.get(0).pause().stop().destroy();
        ListView liste = openFeed(9);
        // Raising the top to 10 serves one newer item, which the open screen must put at position
        // 0, moving item 9 down to position 1.
        System.setProperty("backend.feedTop", "10");
        // Sleeps 15 s of wall-clock time for the screen's timer; waitFor then polls until the
        // tenth row appears.
        Thread.sleep(15000);
        AppHost.waitFor(() -> liste.getAdapter().getCount() == 10);
        assertEquals("Photo du jour", text(row(liste, 0), R.id.message));
        assertEquals("Les coulisses du studio", text(row(liste, 1), R.id.titre_contenu));
        // An update from the timer must not leave the refresh spinner showing.
        assertFalse(((SwipeRefreshLayout) ((View) liste.getParent())).isRefreshing());
        // the screen left earlier polls no more
        assertEquals(9, leftListe.getAdapter().getCount());
    }

    @Test
    public void refreshStopsTheSpinnerOnEveryOutcome() throws Exception {
        ListView liste = openFeed(9);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) liste.getParent();
        // SwipeRefreshLayout has no getter for its refresh listener, so the private mListener
        // field is read to call onRefresh the way a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        for (String data : new String[] {"stubs/backend/data", "missing"}) {
            // nothing newer, then a back end that fails
            System.setProperty("backend.data", data);
            // The spinner is set by hand because calling onRefresh directly skips the gesture that
            // would show it; the test then waits for the screen to hide it.
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            AppHost.waitFor(() -> !swipe.isRefreshing());
            // Neither an empty answer nor a failure may change the 9 rows already shown.
            assertEquals(9, liste.getAdapter().getCount());
        }
    }

    @Test
    public void voteReachesTheBackEndAndItsToastShows() throws Exception {
        ListView liste = openFeed(9);
        // Position 6 is the open poll; its button opens the vote form as a dialog.
        row(liste, 6).findViewById(R.id.bouton_participer_sondage).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("Quel titre préférez-vous ?", ((TextView) form.findViewById(R.id.questionSondage)).getText().toString());
        // with no answer chosen nothing is sent
        form.findViewById(R.id.envoyerVote).performClick();
        ((RadioGroup) form.findViewById(R.id.listReponses)).getChildAt(1).performClick();
        // Only now, after an answer is picked, does this click send; child 1 of the group is the
        // second answer.
        form.findViewById(R.id.envoyerVote).performClick();
        // The result shows in the app's own toast layout, read through contenuToast.
        assertEquals(player.getString(R.string.vote_saved), voteToast());
        assertFalse(form.isShowing());
        // Reading the feed back from the server proves the vote arrived: the second answer's count
        // is now 1 and the other two stay at 0.
        String feed = new String(new URL(base + "/site/api/livefeed/list/apikey/k").openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(feed.contains("\"resultat1\":\"0\",\"resultat2\":\"1\",\"resultat3\":\"0\""));
    }

    @Test
    public void voteRefusedByTheBackEndSaysWhy() throws Exception {
        ListView liste = openFeed(9);
        // the poll closes after the list was loaded; then its answer 2 is gone
        assertEquals(player.getString(R.string.survey_over_no_vote), refusedVote(liste, "3.sondageactif=1", "3.sondageactif=0"));
        // Renaming reponse2 leaves poll 3 without a second answer, so the same vote is refused
        // with try_later instead.
        assertEquals(player.getString(R.string.try_later), refusedVote(liste, "3.reponse2=", "3.gone="));
    }

    @Test
    public void shareSendsTheItemToFacebookTwitterOrEmail() {
        ListView liste = openFeed(9);
        // The list's context is the feed screen, whose started intents the share checks read.
        Activity feed = (Activity) liste.getContext();
        View facebook = row(liste, 4);
        String lien = base + "/pages/article1.html";
        // Share choice 0 shows a dialog titled with the item's title, whose message starts with
        // the article link and ends with the photo URL.
        share(facebook, 0);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Le concert en photos", dialog.getTitle().toString());
        assertTrue(dialog.getMessage().toString().startsWith(lien));
        assertTrue(dialog.getMessage().toString().endsWith(base + "/images/photo1.png"));
        share(facebook, 1);
        // With no app registered for plain-text sends, the second choice only shows the no_twitter
        // toast.
        assertEquals(player.getString(R.string.no_twitter), ShadowToast.getTextOfLatestToast());
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        // Once a resolver answers ACTION_SEND text/plain with that package, the same choice sends
        // the item's text and link straight to it.
        shadowOf(feed.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        share(facebook, 1);
        Intent tweet = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals("Retrouvez les photos du concert " + lien, tweet.getStringExtra(Intent.EXTRA_TEXT));
        share(facebook, 2);
        // The email choice starts a chooser, so the mail itself is the intent wrapped in
        // EXTRA_INTENT.
        Intent mail = shadowOf(feed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Radio Exemple Deux sur Android : ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Retrouvez les photos du concert\n\n" + lien + "\n\n" + base + "/images/photo1.png",
                mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void photoVideoAndContentOpenTheirScreens() {
        ListView liste = openFeed(9);
        Activity feed = (Activity) liste.getContext();
        // The photo at position 8 opens the image screen with the photo URL as imagelink; waitFor
        // then polls until that screen's ImageView has a drawable.
        row(liste, 8).findViewById(R.id.photo).performClick();
        Intent photo = shadowOf(feed).getNextStartedActivity();
        assertEquals(base + "/images/photo1.png", photo.getStringExtra("imagelink"));
        ImageView image = AppHost.open(photo).findViewById(R.id.photo);
        AppHost.waitFor(() -> image.getDrawable());

        // The photo at position 7 belongs to a video item, so it starts VideoActivity_, which
        // loads the video page in its WebView.
        row(liste, 7).findViewById(R.id.photo).performClick();
        Intent video = shadowOf(feed).getNextStartedActivity();
        assertEquals(VideoActivity_.class.getName(), video.getComponent().getClassName());
        ActivityController<VideoActivity_> screen = Robolectric.buildActivity(VideoActivity_.class, video).setup();
        WebView web = screen.get().findViewById(R.id.webview);
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", shadowOf(web).getLastLoadedUrl());
        SharedPreferences fluxInfo = feed.getSharedPreferences("flux_info", Activity.MODE_PRIVATE);
        assertEquals(1, fluxInfo.getInt("RSSPlay", 0));
        screen.pause().stop().destroy();
        // Reading with default 1 here makes the check prove that RSSPlay was written back as 0
        // when the video screen was destroyed, not merely removed.
        assertEquals(0, fluxInfo.getInt("RSSPlay", 1));

        // Position 0's button opens the content screen with the tab's header colours and the title
        // Live; the page it opens loads the item's article link.
        row(liste, 0).findViewById(R.id.bouton_contenu).performClick();
        Intent contenu = shadowOf(feed).getNextStartedActivity();
        assertEquals("#263238", contenu.getStringExtra("headerColor"));
        assertEquals("#FFFFFF", contenu.getStringExtra("headerTextColor"));
        assertEquals("Live", contenu.getStringExtra("titre"));
        WebView page = AppHost.open(contenu).findViewById(R.id.webview);
        assertEquals(base + "/pages/article2.html", shadowOf(page).getLastLoadedUrl());
        // The facebook row's link text hands the article link to the screen it starts through the
        // link extra.
        row(liste, 4).findViewById(R.id.lien).performClick();
        assertEquals(base + "/pages/article1.html", shadowOf(feed).getNextStartedActivity().getStringExtra("link"));
    }

    @Test
    public void itemWithoutPhotoSizesShowsNoPhotoArea() {
        // With feedTop 15, positions 0 to 5 show items 15 down to 10, each of which lacks usable
        // photo sizes.
        System.setProperty("backend.feedTop", "15");
        ListView liste = openFeed(15);
        // 15: perso, width 0; 14: perso, no size fields; 13: resultat, sizes 0; 12: tweet, no size
        // or author fields; 11: facebook, no size fields; 10: perso, sizes null
        for (int p : new int[] {0, 1, 5}) {
            // On the perso rows, a zero width, missing sizes or null sizes hide the photo; the
            // resultat, tweet and facebook rows keep it, at height 0.
            assertEquals(View.GONE, row(liste, p).findViewById(R.id.photo).getVisibility());
        }
        for (int p : new int[] {2, 3, 4}) {
            assertEquals(0, row(liste, p).findViewById(R.id.photo).getLayoutParams().height);
        }
        // Item 12 has no author fields, so its author line falls back to the station's name.
        assertEquals("Radio Exemple Deux", text(row(liste, 3), R.id.auteur));
    }

    /** Taps the drawer's livefeed row, opens the screen it starts and waits for its first load. */
    private ListView openFeed(int count) {
        ListView menu = player.findViewById(R.id.menu_liste);
        int i = 0;
        // The drawer's entries are maps; the first one whose type is livefeed is the feed row.
        while (!"livefeed".equals(((Map<?, ?>) menu.getAdapter().getItem(i)).get("type"))) {
            i++;
        }
        // A row view built by the adapter carries the click handler, so clicking it starts the
        // feed screen as a tap in the drawer would.
        menu.getAdapter().getView(i, null, menu).performClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(LivefeedActivity_.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume; the controller is kept so reset() can destroy the
        // screen.
        feeds.add(Robolectric.buildActivity(LivefeedActivity_.class, intent).setup());
        ListView liste = feeds.get(feeds.size() - 1).get().findViewById(R.id.liste);
        // The first load is complete when the list holds the count that feedTop leads to.
        AppHost.waitFor(() -> liste.getAdapter().getCount() == count);
        return liste;
    }

    /** Votes for answer 2 of the open poll once the back end's feed data has the edit given. */
    private String refusedVote(ListView liste, String from, String to) throws Exception {
        // Writes an edited copy of livefeed.properties into a new directory and points
        // backend.data at it, so only the vote sees the change, after the list was loaded from the
        // unedited data.
        Path data = Files.createTempDirectory("feed");
        Files.writeString(data.resolve("livefeed.properties"),
                Files.readString(Path.of("stubs/backend/data/livefeed.properties")).replace(from, to));
        System.setProperty("backend.data", data.toString());
        // Clearing earlier toasts makes voteToast wait for the answer to this vote instead of
        // returning an older toast.
        ShadowToast.reset();
        row(liste, 6).findViewById(R.id.bouton_participer_sondage).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((RadioGroup) form.findViewById(R.id.listReponses)).getChildAt(1).performClick();
        form.findViewById(R.id.envoyerVote).performClick();
        return voteToast();
    }

    private static String voteToast() {
        // waitFor returns the toast once one has been shown; its text comes from the app's custom
        // view, not from the toast's own text.
        Toast toast = AppHost.waitFor(ShadowToast::getLatestToast);
        return ((TextView) toast.getView().findViewById(R.id.contenuToast)).getText().toString();
    }

    private static void share(View row, int which) {
        row.findViewById(R.id.btn_share).performClick();
        // Share dialog choices: 0 the titled dialog with the link, 1 the plain-text send, 2 email.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    private static View row(ListView liste, int position) {
        // A null convertView makes the adapter build and bind a new row on each call, so every
        // check reads a fresh view.
        return liste.getAdapter().getView(position, null, liste);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
