/*
 * Shows the RSS items of the feed at the link extra as a two-line list of title and date, and
 * reloads it on init, from the refresh button or on a swipe. refreshActus turns on the spinner and
 * starts LoadActusTask, which reads the feed off the main thread into maps from element name to
 * text. onPostExecute then runs on the UI thread, swaps those maps into actus, the list the
 * SimpleAdapter was built on, and stops the spinner. A tapped row's map supplies the "link" handed
 * to ContenuActivity_.
 */
package com.zenrano.comdataradio;

import android.os.AsyncTask;
import android.util.Xml;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;
import org.xmlpull.v1.XmlPullParser;

/**
 * News: the items (title, date) of the RSS feed at the tab's link; a tap opens the item's page.
 */
@EActivity(R.layout.activity_livefeed)
public class ActusActivity extends BaseOtherActivity {
    @Extra
    protected String headerColor;

    @Extra
    protected String headerTextColor;

    @Extra
    protected String titre;

    @Extra
    protected String link;

    @Extra
    protected int idonglet;

    @ViewById
    protected SwipeRefreshLayout swipeContainer;

    @ViewById
    protected ListView liste;

    /**
     * The adapter keeps this same list, so it is changed in place (clear, then addAll) and never
     * replaced.
     */
    private final List<Map<String, String>> actus = new ArrayList<>();

    private SimpleAdapter actusAdapter;

    @Override
    protected void init() {
        super.initHeader(headerColor, headerTextColor, titre, false);
        currentItem = idonglet;

        addRefreshButton();
        findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshActus();
            }
        });
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshActus();
            }
        });

        // Each map fills text1 from its "title" key and text2 from "pubDate"; an item lacking one
        // of them shows that line empty.
        actusAdapter = new SimpleAdapter(this, actus, android.R.layout.simple_list_item_2,
                new String[] {"title", "pubDate"}, new int[] {android.R.id.text1, android.R.id.text2});
        liste.setAdapter(actusAdapter);
        // First load; the list stays empty until the task ends.
        refreshActus();
    }

    protected void refreshActus() {
        // The spinner shows for button taps too, and onPostExecute turns it off whether or not the
        // feed loaded.
        swipeContainer.setRefreshing(true);
        // Each refresh starts its own task, and each task's result replaces the whole list when it
        // ends.
        new LoadActusTask().execute(link);
    }

    /**
     * Opens the item's page in the content screen, with this screen's header colours and title.
     */
    @ItemClick
    protected void liste(Map<String, String> actu) {
        // actu is the tapped row's map from the adapter; an item with no <link> child gives a null
        // link.
        ContenuActivity_.intent(this).link(actu.get("link")).headerColor(headerColor)
                .headerTextColor(headerTextColor).titre(titre).start();
    }

    // task to load the feed's items; a feed that fails to load gives an empty list
    private class LoadActusTask extends AsyncTask<String, Void, List<Map<String, String>>> {
        @Override
        protected List<Map<String, String>> doInBackground(String... urls) {
            List<Map<String, String>> items = new ArrayList<>();
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urls[0]).openConnection();
                InputStream in = urlConnection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding leaves the parser to detect it from the stream.
                parser.setInput(in, null);
                // Each element inside an <item> gives its text under its name (title, link, pubDate...).
                Map<String, String> item = null;
                // next() moves on from wherever nextText() stopped, so an element whose text was
                // read is not seen twice.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // The map is added at once, so items keeps the feed's order.
                    if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                        item = new HashMap<>();
                        items.add(item);
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        // Only elements met inside an item are kept, so the channel's own <title>
                        // is skipped. For example, <title>News</title> stores "title" → "News",
                        // and a repeated name keeps its last text.
                        item.put(parser.getName(), parser.nextText());
                    } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                        // Once the item ends, tags met before the next <item> are no longer
                        // recorded.
                        item = null;
                    }
                }
                in.close();
            } catch (Exception e) {
                // Any network or parse failure also drops items already read, so a partly read
                // feed shows as empty.
                items.clear();
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<Map<String, String>> items) {
            // This runs on the UI thread, so the adapter's list is only ever changed there.
            actus.clear();
            actus.addAll(items);
            actusAdapter.notifyDataSetChanged();
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * No sharing on this screen.
     */
    @Override
    protected void shareOnFacebook() {
    }
}
