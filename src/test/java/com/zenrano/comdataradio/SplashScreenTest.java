/*
 * Runs the splash screen's start-up branches: StationBackend is started before each test, and
 * system properties (backend.config, backend.status, backend.date, backend.fail,
 * backend.pubOption) choose what it answers. Each test launches SplashScreenActivity_ and checks
 * which player class it starts, which dialog it shows, the config date kept in
 * radiokingpreferences, or the retry counter read by reflection. System properties are cloned when
 * the test instance is built and put back after each test, so the properties set here never reach
 * the next test.
 */
package com.zenrano.comdataradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import backend.StationBackend;

/**
 * The splash screen's start-up branches, run from the launcher against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * The order matters: assertArrayEquals compares it with the request exactly.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Lecture_ is the player the theme1 config opens; theme2 opens LectureTheme2_.
     */
    private static final String PLAYER = Lecture_.class.getName();

    /**
     * JUnit builds a new instance for each test, so this clone holds the properties as they were
     * before that test.
     */
    private final Properties settings = (Properties) System.getProperties().clone();

    @Before
    public void backend() throws Exception {
        StationBackend.start();
        System.setProperty("backend.config", "theme1");
    }

    @After
    public void restoreSettings() {
        System.setProperties(settings);
    }

    @Test
    public void permissionIsAskedThenTheStartGoesOn() {
        // Built without start(), so no permission is granted yet and the splash must ask for both
        // with request code 1.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity_.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        // Answering the request with both granted must let the start go on to the player.
        splash.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(PLAYER, opened(splash));

        // start() grants the permissions first, so no request is made at all.
        SplashScreenActivity granted = start();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(PLAYER, opened(granted));
    }

    @Test
    public void firstLaunchOfflineAsksForTheNetworkAndRetryStarts() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The active network is made disconnected before the first launch, so no config can be
        // fetched.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        SplashScreenActivity splash = start();
        AlertDialog dialog = dialog(R.string.first_launch, R.string.need_connected, R.string.retry);
        // The connection comes back before Retry, so the retry must reach the player.
        shadowOf(cm).setActiveNetworkInfo(online);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PLAYER, opened(splash));
    }

    @Test
    public void disabledAppSaysSoAndRetryStartsOnceEnabled() {
        // With this status the app is disabled; clearing it before Retry lets the start go on.
        System.setProperty("backend.status", "desactivee");
        SplashScreenActivity splash = start();
        AlertDialog dialog = dialog(R.string.app_disabled, R.string.str_app_disabled, R.string.retry);
        System.clearProperty("backend.status");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PLAYER, opened(splash));
    }

    @Test
    public void configIsDownloadedOnlyWhenTheBackEndsDateIsNewer() {
        // The first start stores the back end's date.
        assertEquals(PLAYER, opened(start()));
        assertEquals("2024-06-01T08:00:00+00:00", storedDate());
        // The same date: the stored theme-1 config, nothing downloaded; a newer one: theme 2.
        System.setProperty("backend.config", "theme2");
        assertEquals(PLAYER, opened(start()));
        // One second newer than the stored date, so theme 2 is downloaded and its date stored.
        System.setProperty("backend.date", "2024-06-01T08:00:01+00:00");
        assertEquals(LectureTheme2_.class.getName(), opened(start()));
        assertEquals("2024-06-01T08:00:01+00:00", storedDate());
    }

    /** The back end's date against the stored one: unparsable, and the default for none stored. */
    @Test
    public void dateRule() {
        assertEquals(PLAYER, opened(start()));
        System.setProperty("backend.config", "theme2");
        // A date without the T and offset cannot be parsed, so nothing is downloaded and the
        // stored date stays unchanged.
        System.setProperty("backend.date", "2030-01-01 08:00:00");
        assertEquals(PLAYER, opened(start()));
        assertEquals("2024-06-01T08:00:00+00:00", storedDate());

        // No stored date: the default one is older than a back-end date one second after it.
        prefs().edit().remove("date_derniere_maj_phone").commit();
        System.setProperty("backend.date", "2001-01-01T15:45:30+00:00");
        assertEquals(LectureTheme2_.class.getName(), opened(start()));
    }

    @Test
    public void failingDownloadIsTriedAgainThenOffersClose() {
        // The config download fails, and test_telechargerApplication shows it was attempted once
        // before Close is offered.
        System.setProperty("backend.fail", "plist");
        SplashScreenActivity splash = start();
        dialog(R.string.error, R.string.missing_config, R.string.close);
        assertEquals(1, (int) ReflectionHelpers.getField(splash, "test_telechargerApplication"));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void configWithoutTabsIsTriedThreeTimesThenOffersClose() {
        // The app's own plist: it holds idapplications but no onglets.
        System.setProperty("backend.config", "../../../assets/application");
        SplashScreenActivity splash = start();
        dialog(R.string.error, R.string.missing_config, R.string.close);
        // A config that downloads but has no onglets is fetched three times before giving up.
        assertEquals(3, (int) ReflectionHelpers.getField(splash, "test_telechargerApplication"));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withoutStatusTheAppStartsWithTheStoredConfig() {
        // The status request fails, yet the first start still reaches the player.
        System.setProperty("backend.fail", "status");
        assertEquals(PLAYER, opened(start()));
        // The config is stored now: the back end's theme 2 is not fetched.
        System.setProperty("backend.config", "theme2");
        assertEquals(PLAYER, opened(start()));
    }

    @Test
    public void adAskedForLoadsNoneAndTheStartGoesOnOnce() {
        // With ads asked for, an interstitial is created, yet the player must be opened just once:
        // after idling, no second start follows.
        System.setProperty("backend.pubOption", "YES");
        SplashScreenActivity splash = start();
        assertEquals(PLAYER, opened(splash));
        assertNotNull(ReflectionHelpers.getField(splash, "interstitial"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void configLanguageBecomesTheLocaleBeforeThePlayer() {
        // Locale starts as en; the theme1 config's fr language must become both the default locale
        // and the resources' locale.
        assertEquals("en", Locale.getDefault().getLanguage());
        SplashScreenActivity splash = start();
        opened(splash);
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", splash.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** The launcher, run with the location permission granted. */
    private static SplashScreenActivity start() {
        // Granting first skips the permission request, so setup runs straight into the start-up
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        return Robolectric.buildActivity(SplashScreenActivity_.class).setup().get();
    }

    /** The class of the screen the splash opens. */
    private static String opened(Activity splash) {
        // Waits for the splash to start an activity, then returns the class name from that intent.
        return AppHost.waitFor(() -> shadowOf(splash).getNextStartedActivity()).getComponent().getClassName();
    }

    private static AlertDialog dialog(int title, int message, int button) {
        // Waits for a dialog to appear, then checks its title, message and positive button label
        // against the string resources.
        AlertDialog dialog = AppHost.waitFor(ShadowAlertDialog::getLatestAlertDialog);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(context.getString(message), shadowOf(dialog).getMessage().toString());
        assertEquals(context.getString(button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("radiokingpreferences", 0);
    }

    private static String storedDate() {
        return prefs().getString("date_derniere_maj_phone", null);
    }
}
