/*
 * Checks the three players' now-playing behaviour against StationBackend, starting each test from
 * the launcher. The start helper picks the sample config and sets backend.trackSeconds so that the
 * back end stays on a chosen track. annoncer writes track metadata the way the service does, which
 * lets the rule tests report any track to the player. Cover checks read the drawable's intrinsic
 * width: 100 for a cover sent by the back end, 256 for the default cover. coversNotPending runs
 * before each test and reset after it, so Ion's pending covers and the two properties never carry
 * over to the next test.
 */
package com.zenrano.comdataradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.koushikdutta.async.util.HashList;
import com.koushikdutta.ion.Ion;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.StationBackend;

/**
 * Issue 4 on the three players, from the app's start with the back-end stand-in: now playing,
 * cover, buy, share, contact, push registration and the info screen, and the rules they rest on.
 * The stand-in's playlists (stubs/backend/data/playlists.properties) give stream 101 the tracks
 * 0 "Premier Matin" (cover and link given), 1 "Nuit Claire" (cover and link asked apart) and
 * 2 "Sans Pochette" (neither).
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    /**
     * Robolectric drops the main looper's messages at each test's end: a cover that Ion was still
     * loading would stay pending in it for the whole run, and hold every later load of its URL.
     */
    @Before
    public void coversNotPending() {
        // Replacing the pending map with an empty HashList drops those stale entries before each
        // test.
        ReflectionHelpers.setField(Ion.getDefault(RuntimeEnvironment.getApplication()), "bitmapsPending", new HashList<>());
    }

    @After
    public void reset() {
        System.clearProperty("backend.trackSeconds");
        System.clearProperty("backend.config");
    }

    @Test
    public void nowPlayingFollowsTheTracksTheServiceReports() throws Exception {
        // Two-second tracks make the title change within the idling below; slot -1 in start leaves
        // this value as it is.
        System.setProperty("backend.trackSeconds", "2");
        Activity lance = start("theme1", -1);
        // As on a device, the player binds a service created once the config is there
        AppHost.prepare();
        Activity player = AppHost.open(lance.getIntent());
        TextView titre = player.findViewById(R.id.titre);
        // The first title shown is kept so the next change can be detected.
        String premier = AppHost.waitFor(() -> titre.length() > 0 ? titre.getText().toString() : null);
        // Play is clicked only once a media controller is attached to the player.
        AppHost.waitFor(() -> MediaControllerCompat.getMediaController(player));
        player.findViewById(R.id.playButton).performClick();
        AppHost.waitFor(() -> {
            // Each poll also moves the main looper 20 s forward, so delayed work that the player
            // has queued can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            return !titre.getText().toString().equals(premier);
        });
        String ecrit = player.getSharedPreferences("CURRENT_TRACK", Context.MODE_PRIVATE).getString("CURRENT_METADATA", null);
        // The title on screen must match the CURRENT_TITLE that the service wrote to the
        // CURRENT_TRACK preferences.
        assertEquals(new JSONObject(ecrit).getString("CURRENT_TITLE"), titre.getText().toString());
    }

    @Test
    public void coverIsAskedWhenTheTrackHasNone() throws Exception {
        // Slot 1 is Nuit Claire, whose cover has to be asked for separately; a width of 100 shows
        // the requested cover arrived.
        Activity player = start("theme3", 1);
        ImageView cover = player.findViewById(R.id.cover);
        AppHost.waitFor(() -> width(cover) == 100);
    }

    @Test
    public void blurredCoverFillsTheBackgroundOnTheme2() throws Exception {
        // The showBlurredCover extra is added to the launcher's intent so that theme 2 builds its
        // blurred background.
        Activity player = AppHost.open(new Intent(start("theme2", 0).getIntent()).putExtra("showBlurredCover", "YES"));
        AppHost.waitFor(() -> width(player.findViewById(R.id.pochetteview)) == 100);
        // The background is made from the cover (scaled, cropped, then blurred: under Robolectric
        // RenderScript only copies), unless memory is short, when it is left without a bitmap
        Bitmap fond = ((BitmapDrawable) player.findViewById(R.id.background_image).getBackground()).getBitmap();
        // Follows createdFromBitmap back through each derived bitmap to the first one, which has
        // to be the 100-pixel cover.
        while (fond != null && shadowOf(fond).getCreatedFromBitmap() != null) {
            fond = shadowOf(fond).getCreatedFromBitmap();
        }
        assertTrue(fond == null || fond.getWidth() == 100);
    }

    @Test
    public void buyOpensTheLinkOnceKnown() throws Exception {
        Activity player = start("theme3", 1);
        View achat = player.findViewById(R.id.buyButton);
        // Nuit Claire's buy link is asked for separately, so the button starts disabled and is
        // enabled once the answer comes.
        assertFalse(achat.isEnabled());
        AppHost.waitFor(() -> achat.isEnabled());
        achat.performClick();
        Intent lien = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, lien.getAction());
        // The pattern pins the track name URL-encoded, with the space as +, and the fixed trailing
        // parameters; on failure the message shows the actual URL.
        assertTrue(lien.getDataString(), lien.getDataString().matches(".*/buy\\?track=Nuit\\+Claire&.*&app=itunes&at=1000lbk"));
    }

    @Test
    public void shareOffersFacebookTwitterAndEmail() throws Exception {
        Activity player = start("theme3", 0);
        // Waiting for the title ensures the shared text holds both artist and title.
        AppHost.waitFor(() -> ((TextView) player.findViewById(R.id.currentTitle)).length() > 0);
        String texte = "J'écoute Les Ondes - Premier Matin sur Radio Exemple Trois";

        partager(player, 0);
        ShadowAlertDialog facebook = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Radio Exemple Trois", String.valueOf(facebook.getTitle()));
        // The first choice's message is the store link, a blank line, then the text.
        assertTrue(facebook.getMessage().toString().matches("http://.*/store/app\n\n" + texte));

        partager(player, 1);
        assertEquals(player.getString(R.string.no_twitter), ShadowToast.getTextOfLatestToast());
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "Tweet";
        // Once a text/plain resolver names the package, the same choice sends the text followed by
        // a link to that package.
        shadowOf(player.getPackageManager()).addResolveInfoForIntent(new Intent().setType("text/plain"), twitter);
        partager(player, 1);
        Intent tweet = shadowOf(player).getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getPackage());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith(texte + " http://"));

        partager(player, 2);
        // The email choice goes through a chooser; its subject puts the station's name before
        // artist and title.
        Intent mail = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Radio Exemple Trois sur Android : Les Ondes - Premier Matin", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(texte));
    }

    @Test
    public void contactListsTheEnabledWaysOnTheme2() throws Exception {
        Activity lance = start("theme2", -1);
        // smsOption NO removes SMS from the contact choices, leaving phone, then email.
        LectureTheme2 player = (LectureTheme2) AppHost.open(new Intent(lance.getIntent()).putExtra("smsOption", "NO"));
        player.btn_contact.performClick();
        assertArrayEquals(new CharSequence[] {"Téléphone", "Email"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Choosing phone opens the configured number as a tel: URI.
        assertEquals("tel:0100000000", shadowOf(player).getNextStartedActivity().getDataString());
        player.btn_contact.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent mail = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"studio@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void contactButtonsOnTheme1HideADisabledWay() throws Exception {
        Activity lance = start("theme1", -1);
        // callOption NO hides the mini call button as INVISIBLE, so it keeps its place, while the
        // SMS button still writes to the configured number.
        Activity player = AppHost.open(new Intent(lance.getIntent()).putExtra("callOption", "NO"));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.btn_appeler_mini).getVisibility());
        player.findViewById(R.id.btn_envoyer_sms_mini).performClick();
        Intent sms = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0600000000", sms.getDataString());
    }

    @Test
    public void pushTokenReachesTheBackEnd() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        StationBackend backend = StationBackend.start();
        // Counting before start lets the test pass even when earlier tests already registered the
        // same token; it waits for one more occurrence.
        int avant = Collections.frequency(backend.tokens(), token);
        start("theme3", -1);
        AppHost.waitFor(() -> Collections.frequency(backend.tokens(), token) > avant);
    }

    @Test
    public void infoButtonOpensTheMakersScreenUnlessWhiteLabel() throws Exception {
        Activity player = start("theme1", -1);
        player.findViewById(R.id.btn_zenrano_infos).performClick();
        Activity infos = AppHost.open(shadowOf(player).getNextStartedActivity());
        assertTrue(infos instanceof ZenranoInformationsActivity_);
        assertEquals("Informations", ((TextView) infos.findViewById(R.id.titre_header)).getText().toString());
        ViewGroup page = (ViewGroup) ((ViewGroup) infos.findViewById(android.R.id.content)).getChildAt(0);
        // The second child of the page's root holds the maker text.
        assertEquals(infos.getString(R.string.zenrano_infos), ((TextView) page.getChildAt(1)).getText().toString());
        infos.findViewById(R.id.btn_retour).performClick();
        assertTrue(infos.isFinishing());

        // Setting marqueBlancheOption in the shared config instance makes a player opened
        // afterwards hide the info button.
        AppConfig.getInstance(player).properties.put("marqueBlancheOption", "YES");
        Activity marqueBlanche = AppHost.open(player.getIntent());
        assertEquals(View.INVISIBLE, marqueBlanche.findViewById(R.id.btn_zenrano_infos).getVisibility());
    }

    // Rules

    @Test
    public void aTrackWithoutCoverBringsTheDefaultCoverBack() throws Exception {
        // Slot 0 is Premier Matin, which has a cover; once that cover is shown, reporting Sans
        // Pochette, which has none, must bring back the default cover.
        Activity player = start("theme3", 0);
        ImageView cover = player.findViewById(R.id.cover);
        AppHost.waitFor(() -> width(cover) == 100);
        annoncer(player, "{\"CURRENT_TITLE\":\"Sans Pochette\",\"CURRENT_ARTIST\":\"Duo Gris\"}");
        AppHost.waitFor(() -> width(cover) == 256);
    }

    @Test
    public void unreadableTrackDataBlanksTheTitle() throws Exception {
        Activity player = start("theme1", 0);
        TextView titre = player.findViewById(R.id.titre);
        ImageView pochette = player.findViewById(R.id.pochetteview);
        AppHost.waitFor(() -> width(pochette) == 100);
        assertEquals("Premier Matin", titre.getText().toString());
        // Metadata that is not JSON clears title and artist, disables buying and restores the
        // default cover; the wait on the cover also marks the moment the update has been handled.
        annoncer(player, "{pas du json");
        AppHost.waitFor(() -> width(pochette) == 256);
        assertEquals("", titre.getText().toString());
        assertEquals("", ((TextView) player.findViewById(R.id.artiste)).getText().toString());
        assertFalse(player.findViewById(R.id.btn_achat).isEnabled());
    }

    @Test
    public void aBuyAnswerWithoutSuccessLeavesTheButtonAsItWas() throws Exception {
        LectureTheme2 player = (LectureTheme2) start("theme2", 0);
        // Both the buy link and the cover of the first track must be in before an unknown track is
        // reported.
        AppHost.waitFor(() -> player.btn_achat.isEnabled() && width(player.pochetteview) == 100);
        annoncer(player, "{\"CURRENT_TITLE\":\"Inconnu\",\"CURRENT_ARTIST\":\"Personne\"}");
        // getcover and getbuylinkitunes are answered together: once the default cover is back,
        // the buy answer (an error) has been handled too
        AppHost.waitFor(() -> width(player.pochetteview) == 256);
        assertTrue(player.btn_achat.isEnabled());
    }

    /**
     * Starts the app on a sample config; slot 0, 1 or 2 holds the stand-in on that track of its
     * playlist for a long time (-1: its own clock).
     */
    private static Activity start(String config, int slot) throws Exception {
        System.setProperty("backend.config", config);
        // Slot -1 leaves backend.trackSeconds as the caller set it, or unset.
        if (slot >= 0) {
            long secondes = System.currentTimeMillis() / 1000;
            // Each track lasts the current epoch seconds divided by slot + 0.5, so the time
            // elapsed so far is slot + 0.5 track lengths: midway through that slot, with half a
            // track still left. For now = 1,500,000,000 and slot 1, a track lasts 1,000,000,000 s.
            // For slot 0 the quotient, 3,000,000,000, exceeds Integer.MAX_VALUE and is capped to
            // it; 1,500,000,000 / 2,147,483,647 ≈ 0.70 still lies within slot 0.
            System.setProperty("backend.trackSeconds", String.valueOf(Math.min(Integer.MAX_VALUE, (long) (secondes / (slot + 0.5)))));
        }
        AppHost.prepare();
        return AppHost.launch();
    }

    /** The service's way of reporting a track: the CURRENT_TRACK preferences. */
    private static void annoncer(Activity player, String metadata) {
        // The player picks this write up as it would a track reported by the service; tests wait
        // for its effect instead of assuming it is immediate.
        player.getSharedPreferences("CURRENT_TRACK", Context.MODE_PRIVATE).edit().putString("CURRENT_METADATA", metadata).apply();
    }

    private static void partager(Activity player, int choix) {
        player.findViewById(R.id.shareButton).performClick();
        // Share choices: 0 the titled dialog, 1 the plain-text send, 2 email.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choix);
    }

    private static int width(View image) {
        Drawable d = ((ImageView) image).getDrawable();
        // A missing drawable gives -1, so a wait on width 100 or 256 keeps polling until an image
        // is set.
        return d == null ? -1 : d.getIntrinsicWidth();
    }
}
