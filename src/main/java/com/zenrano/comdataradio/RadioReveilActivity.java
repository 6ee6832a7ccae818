/*
 * Lists, adds and switches alarms kept in the "reveils" preferences. afficherReveils rebuilds the
 * whole list from count and the reveilN entries, and lireReveil turns a missing or broken entry
 * into an empty object. A tap rewrites only key "0" of that entry. The click on the header's first
 * child opens choisirHeure, whose chosen time goes to choisirJours; that method appends the alarm
 * at index count, raises count by one and redraws. No alarm is removed here, so index i keeps
 * naming the same entry.
 */
package com.zenrano.comdataradio;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The alarms, stored where the players' timers read them: "reveils" preferences, "count" and
 * "reveil0", "reveil1", … as JSON ("0": on "1"/off "0", "1" to "7": Calendar.DAY_OF_WEEK days set
 * to "1", "9": "HH:mm"). A row is checked when its alarm is on, and a tap switches it; the add
 * button asks for a time, then the days.
 */
@EActivity(R.layout.activity_radio_reveil)
public class RadioReveilActivity extends BaseOtherActivity {
    @Extra
    protected String headerColor;

    @Extra
    protected String headerTextColor;

    @Extra
    protected String titre;

    @Extra
    protected int idonglet;

    @ViewById
    protected ListView liste;

    /**
     * Set in init; every method reads and writes alarms through it.
     */
    private SharedPreferences reveils;

    @Override
    protected void init() {
        super.initHeader(headerColor, headerTextColor, titre, false);
        currentItem = idonglet;
        reveils = getSharedPreferences("reveils", MODE_PRIVATE);

        addAjoutReveilButton();
        // The click goes on the header's first child, set after addAjoutReveilButton runs.
        header_container.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choisirHeure();
            }
        });
        afficherReveils();
    }

    private void afficherReveils() {
        // This array is indexed by Calendar day numbers, with slot 0 unused, so jours[jour] below
        // needs no shift.
        String[] jours = new DateFormatSymbols().getShortWeekdays();
        // A fresh adapter on each call, so after an add the rows match the stored count again.
        ArrayAdapter<String> lignes = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
        liste.setAdapter(lignes);
        // Row i shows alarm i. For example, {"0":"1","2":"1","6":"1","9":"07:30"} shows "07:30 Mon
        // Fri" in an English locale and is checked.
        for (int i = 0; i < reveils.getInt("count", 0); i++) {
            JSONObject reveil = lireReveil(i);
            // optString gives "" for a missing "9", so an empty entry shows a blank row.
            String ligne = reveil.optString("9");
            for (int jour = Calendar.SUNDAY; jour <= Calendar.SATURDAY; jour++) {
                if (reveil.optString(String.valueOf(jour)).equals("1"))
                    ligne += " " + jours[jour];
            }
            lignes.add(ligne);
            liste.setItemChecked(i, reveil.optString("0").equals("1"));
        }
    }

    private JSONObject lireReveil(int i) {
        try {
            // The default "{}" gives an empty object for an index with no stored entry.
            return new JSONObject(reveils.getString("reveil" + i, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @ItemClick
    protected void liste(int position) {
        try {
            // The list toggles the row's check before this handler runs, so the new state is
            // saved; the other keys are kept.
            JSONObject reveil = lireReveil(position).put("0", liste.isItemChecked(position) ? "1" : "0");
            // The row already shows the new state, so the list is not redrawn.
            reveils.edit().putString("reveil" + position, reveil.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void choisirHeure() {
        Calendar maintenant = Calendar.getInstance();
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int heure, int minute) {
                // Locale.US keeps ASCII digits; for example, 7 h 5 min gives "07:05", the form
                // stored under "9".
                choisirJours(String.format(Locale.US, "%02d:%02d", heure, minute));
            }
        }, maintenant.get(Calendar.HOUR_OF_DAY), maintenant.get(Calendar.MINUTE), true).show();
    }

    /** The new alarm is stored on, after the last one, with the days checked here. */
    private void choisirJours(final String heure) {
        // getWeekdays runs from Calendar.SUNDAY (1) to SATURDAY (7), so copying slots 1 to 7 gives
        // seven names, and dialog row k is Calendar day k + 1.
        String[] noms = Arrays.copyOfRange(new DateFormatSymbols().getWeekdays(), Calendar.SUNDAY, Calendar.SATURDAY + 1);
        // No rows are preselected and there is no per-tap listener; the checks are read from the
        // dialog's list when OK is pressed.
        new AlertDialog.Builder(this)
                .setMultiChoiceItems(noms, null, null)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ListView jours = ((AlertDialog) dialog).getListView();
                        // The new alarm takes index count, the slot just past the last one.
                        int count = reveils.getInt("count", 0);
                        try {
                            JSONObject reveil = new JSONObject().put("0", "1");
                            for (int jour = Calendar.SUNDAY; jour <= Calendar.SATURDAY; jour++)
                                reveil.put(String.valueOf(jour), jours.isItemChecked(jour - Calendar.SUNDAY) ? "1" : "0");
                            // The entry and the new count go in one edit, so count never includes
                            // an entry that was not stored.
                            reveils.edit().putString("reveil" + count, reveil.put("9", heure).toString()).putInt("count", count + 1).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The list is redrawn even when a put failed; count is then unchanged.
                        afficherReveils();
                    }
                }).show();
    }

    /**
     * No sharing on this screen.
     */
    @Override
    protected void shareOnFacebook() {
    }
}
