/*
 * Robolectric tests of the alarm path. They launch the app with the backend configuration named by
 * the backend.config property. Alarms are stored either through the reveil screen's dialogs or
 * straight into the "reveils" preferences. The tests then run the player's timerTaskReveil
 * themselves and read the media session's state. The clock is moved by changing the default time
 * zone's offset, and restoreClock puts the original zone back after each test.
 */
package com.zenrano.comdataradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Alarms: set on the reveil tab's screen, they start the player through its own 30 s timer task.
 * The players read the clock through the default time zone, so the tests set the time there.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /**
     * The zone in force when the class loads, needed because clockAt replaces the default.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    /** The alarms' minute: the next whole minute of the real clock. */
    private final long minute = (System.currentTimeMillis() / 60000 + 1) * 60000;

    /**
     * Formatted in the original zone, because the field is set before any clockAt call. For
     * example, a minute at 10:43:00 gives "10:43".
     */
    private final String hhmm = new SimpleDateFormat("HH:mm").format(minute);

    @After
    public void restoreClock() {
        TimeZone.setDefault(ZONE);
    }

    @Test
    public void alarmSetOnTheReveilTabStartsThePlayerOnceWhenOn() throws Exception {
        // The reveil search below assumes this configuration's menu has a reveil tab.
        System.setProperty("backend.config", "theme3");
        AppHost.prepare();
        Activity player = AppHost.launch();
        // Waits until the player is connected to MusicService, before any state is read.
        AppHost.waitFor(() -> MediaControllerCompat.getMediaController(player));
        ListView menu = player.findViewById(R.id.menu_liste);
        List<Map<String, Object>> onglets = (List<Map<String, Object>>) AppConfig.getInstance(player).properties.get("onglets");
        int row = 0;
        // Assumes the menu rows follow the order of onglets, so the tab's index is also its row.
        while (!onglets.get(row).get("type").equals("reveil"))
            row++;
        menu.getAdapter().getView(row, null, menu).performClick();
        RadioReveilActivity reveil = (RadioReveilActivity) AppHost.open(shadowOf(player).getNextStartedActivity());
        assertEquals(onglets.get(row).get("titre"), reveil.titre_header.getText().toString());

        // Moves the clock half a second into the alarms' minute before now is read, so the picker
        // is set to that hour and minute.
        clockAt(0);
        Calendar now = Calendar.getInstance();
        reveil.header_container.getChildAt(0).performClick();
        TimePickerDialog heure = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        heure.updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        heure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog jours = ShadowAlertDialog.getLatestAlertDialog();
        // The day list starts at Sunday, so the index is DAY_OF_WEEK - SUNDAY; for example,
        // Wednesday (4) gives 3.
        shadowOf(jours).clickOnItem(now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
        jours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row shows HH:mm and the short weekday, for example "10:43 Wed", and the new alarm is
        // checked.
        assertEquals(hhmm + " " + new DateFormatSymbols().getShortWeekdays()[now.get(Calendar.DAY_OF_WEEK)], reveil.liste.getItemAtPosition(0));
        assertTrue(reveil.liste.isItemChecked(0));

        // Turns the alarm off. clockAt is called again because real time has passed during the
        // dialogs.
        shadowOf(reveil.liste).performItemClick(0);
        clockAt(0);
        assertEquals(PlaybackStateCompat.STATE_NONE, tick(player));
        // Turned back on, the alarm starts playback, and a second tick in the same minute still
        // reports PLAYING.
        shadowOf(reveil.liste).performItemClick(0);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, tick(player));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, tick(player));
    }

    @Test
    public void onlyAnAlarmOnForTodayWithin15SecondsStartsThePlayer() throws Exception {
        System.setProperty("backend.config", "theme1");
        AppHost.prepare();
        Activity player = AppHost.launch();
        AppHost.waitFor(() -> MediaControllerCompat.getMediaController(player));
        clockAt(0);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // reveil0 is off for today, and reveil1 is on but for tomorrow (today % 7 + 1, so Saturday
        // 7 wraps to Sunday 1). Neither may start playback.
        player.getSharedPreferences("reveils", Context.MODE_PRIVATE).edit().putInt("count", 2)
                .putString("reveil0", alarm("0", today)).putString("reveil1", alarm("1", today % 7 + 1)).commit();
        assertEquals(PlaybackStateCompat.STATE_NONE, tick(player));

        // At 16.5 s into the minute, reveil2, which is on for today, does not play; at 15.5 s it
        // does.
        clockAt(16);
        player.getSharedPreferences("reveils", Context.MODE_PRIVATE).edit().putInt("count", 3)
                .putString("reveil2", alarm("1", today)).commit();
        assertEquals(PlaybackStateCompat.STATE_NONE, tick(player));
        clockAt(15);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, tick(player));
    }

    /** An alarm as the reveil screen stores it, at the alarms' minute, on ("1") or off, for one day. */
    private String alarm(String on, int day) throws Exception {
        // Key "0" holds the on flag, "9" the time, and "1" to "7" the days from Calendar.SUNDAY to
        // SATURDAY.
        JSONObject alarm = new JSONObject().put("0", on).put("9", hhmm);
        for (int jour = Calendar.SUNDAY; jour <= Calendar.SATURDAY; jour++)
            alarm.put(String.valueOf(jour), jour == day ? "1" : "0");
        return alarm.toString();
    }

    /** Sets the clock half a second past the given seconds from the alarms' minute. */
    private void clockAt(int seconds) {
        // shift is the gap from now to the wanted instant, and adding it to the offset makes local
        // time read that instant. For example, with minute at 10:43:00, now at 10:42:40.2 and
        // seconds at 15, shift is 35300 ms and local time reads 10:43:15.5.
        long shift = minute + seconds * 1000L + 500 - System.currentTimeMillis();
        // The offset is taken at minute. A SimpleTimeZone built this way has no daylight time, so
        // the shift stays fixed.
        TimeZone.setDefault(new SimpleTimeZone(ZONE.getOffset(minute) + (int) shift, "clock"));
    }

    /**
     * Runs the player's alarm task on a thread of its own, as its Timer does, lets the app's clock
     * run a second (stream preparation), and returns the playback state.
     */
    private static int tick(Activity player) throws Exception {
        // The field is declared on the superclass of the player's class and is read by reflection.
        Field task = player.getClass().getSuperclass().getDeclaredField("timerTaskReveil");
        task.setAccessible(true);
        // Runs on its own thread and is joined, so the task has finished before the looper is
        // idled.
        Thread timer = new Thread((Runnable) task.get(player));
        timer.start();
        timer.join();
        // Advances the main looper by one second so the posted work, such as stream preparation
        // and state changes, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return MediaControllerCompat.getMediaController(player).getPlaybackState().getState();
    }
}
