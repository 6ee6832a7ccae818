/*
 * Shows a live feed read from the configured site (urlSiteRadio) as a list of cards, polled every
 * 20 seconds and on pull-to-refresh. Each poll runs LoadFeedFromInternetTask, which fetches JSON
 * off the main thread and turns each result into a LivefeedItem. Back on the main thread it
 * prepends that batch to ItemAdapter and stores the first id in lastId, which the next request
 * appends to its URL. ItemAdapter picks one of five row layouts from each item's type and wires
 * the photo, video, link, poll and share buttons. A poll button opens showSondageForm, whose send
 * button runs postVote. A share button stores its row in itemToShare, and the Facebook, Twitter or
 * mail method then reads that field.
 */
package com.zenrano.comdataradio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AndroidAnnotations generates LivefeedActivity_ from this class. The generated subclass sets the
 * activity_livefeed layout and fills the annotated fields below from the intent, the view tree and
 * system services.
 */
@EActivity(R.layout.activity_livefeed)
public class LivefeedActivity extends BaseOtherActivity {
    /**
     * Header background colour taken from the intent. It is used by initHeader and forwarded
     * unchanged to ContenuActivity by openContenu.
     */
    @Extra
    protected String headerColor;

    /**
     * Header text colour from the intent, used the same way as headerColor.
     */
    @Extra
    protected String headerTextColor;

    /**
     * Screen title from the intent, shown in the header and forwarded to ContenuActivity.
     */
    @Extra
    protected String titre;

    /**
     * Tab index from the intent, copied into the inherited currentItem in init.
     */
    @Extra
    protected int idonglet;

    /**
     * Pull-to-refresh container. Its spinner also serves as the loading indicator that showDialog
     * and hideDialog turn on and off.
     */
    @ViewById
    protected SwipeRefreshLayout swipeContainer;

    /**
     * Injected inflater used for the poll dialog and for the poll, result and link views added
     * inside rows. Whole rows are inflated through ItemAdapter's own inflater.
     */
    @SystemService
    protected LayoutInflater layoutInflaterService;

    /**
     * List that init binds to itemsAdapter.
     */
    @ViewById
    protected ListView liste;

    //avoid reload all articles
    private String lastId;

    /**
     * Single adapter whose list only grows. Each successful poll prepends items, and nothing in
     * this class removes them.
     */
    private ItemAdapter itemsAdapter;

    /**
     * Row picked through its share button. It is null until the first tap and is read by
     * getShareText and the three share methods.
     */
    private LivefeedItem itemToShare;

    /**
     * Daemon timer that drives periodic polling. It is started in init and cancelled in onDestroy.
     */
    private Timer refreshLivefeedTimer;

    /**
     * Facebook share dialog, built in init after the SDK is initialised.
     */
    ShareDialog shareDialog;

    /**
     * Sets up the header, the refresh spinner, the adapter, the polling timer and Facebook
     * sharing. It dereferences swipeContainer and liste, so it has to run after view injection.
     */
    @Override
    protected void init() {
        super.initHeader(headerColor, headerTextColor, titre, false);
        // currentItem is a field inherited from BaseOtherActivity.
        currentItem = idonglet;
        // Starting from null makes the first request go out without an idstart segment, so it
        // fetches the whole list the server returns.
        lastId = null;

        itemToShare = null;

        //listener to swipe timeline
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLiveFeed();
            }
        });

        // The spinner stays visible until the first LoadFeedFromInternetTask finishes and calls
        // hideDialog.
        showDialog();

        itemsAdapter = new ItemAdapter();
        liste.setAdapter(itemsAdapter);

        //run live feed refresh service
        final long DELAY = 0;
        // A delay of 0 fires the first load at once. With the period of 20 * 1000 ms and
        // scheduleAtFixedRate, the feed is polled again every 20 seconds.
        final long PERIOD = 20 * 1000;
        // Passing true makes the timer thread a daemon, so it does not keep the process alive. It
        // still has to be cancelled in onDestroy to stop polling.
        refreshLivefeedTimer = new Timer(true);
        refreshLivefeedTimer.scheduleAtFixedRate(refreshLivefeedTask, DELAY, PERIOD);

        //init fb
        FacebookSdk.sdkInitialize(getApplicationContext());
        // The share dialog is constructed only after FacebookSdk.sdkInitialize has run on the line
        // above.
        shareDialog = new ShareDialog(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further refreshLivefeedTask runs, which would otherwise keep starting
        // feed tasks for a destroyed activity.
        refreshLivefeedTimer.cancel();
        super.onDestroy();
    }

    @UiThread
    protected void showDialog() {
        swipeContainer.setRefreshing(true);
    }

    @UiThread
    protected void hideDialog() {
        swipeContainer.setRefreshing(false);
    }

    /**
     * Opens the full-screen photo viewer, passing the image URL under the imagelink extra.
     */
    private void openPhoto(String link) {
        Intent i = new Intent(getBaseContext(), PhotoActivity_.class);
        i.putExtra("imagelink", link);
        startActivity(i);
    }

    /**
     * Opens a content page for the link and forwards this screen's header colours and title with
     * it.
     */
    private void openContenu(String link) {
        Intent i = new Intent(getBaseContext(), ContenuActivity_.class);
        i.putExtra("link", link);
        i.putExtra("headerColor", headerColor);
        i.putExtra("headerTextColor", headerTextColor);
        i.putExtra("titre", titre);
        startActivity(i);
    }

    /**
     * Starts VideoActivity_ with the given value under the idyoutube extra. The perso row passes
     * the item's urlyoutube field here.
     */
    private void openVideo(String video) {
        Intent i = new Intent(getBaseContext(), VideoActivity_.class);
        i.putExtra("idyoutube", video);
        startActivity(i);
    }

    /**
     * Runs on the timer's background thread. It only calls refreshLiveFeed, which moves the work
     * to the main thread.
     */
    private final TimerTask refreshLivefeedTask = new TimerTask() {
        @Override
        public void run() {
            refreshLiveFeed();
        }
    };

    @UiThread
    protected void refreshLiveFeed() {
        new LoadFeedFromInternetTask().execute();
    }

    // task to load the livefeed from the webservice
    private class LoadFeedFromInternetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Batch parsed by this task alone. doInBackground fills it and onPostExecute reads it.
         */
        private List<LivefeedItem> itemslocal = new ArrayList<LivefeedItem>();

        @Override
        protected Void doInBackground(Void... voids) {
            // The base URL for the web service comes from the app configuration under
            // urlSiteRadio.
            AppConfig config = AppConfig.getInstance(LivefeedActivity.this);
            String url_webservice = (String) config.properties.get("urlSiteRadio");
            try {
                URL url;
                String url_json = url_webservice + "/api/livefeed/list/apikey/YOUR_API_KEY";
                // When an earlier poll returned items, the newest id goes into the path. For
                // example, a lastId of 512 gives a URL ending in /idstart/512.
                if (lastId != null) {
                    url_json += "/idstart/" + lastId;
                }
                url = new URL(url_json);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // getInputStream performs the GET. A connection or HTTP error throws into the
                // catch below, which ignores it and leaves itemslocal as it was.
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String result = "";
                String line = "";
                // Lines are joined without their line breaks, and the JSON parser does not need
                // them.
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                in.close();

                JSONObject jResult = new JSONObject(result);
                // Only a body whose code is success is read. Any other code produces no items.
                if (jResult.getString("code").equals("success")) {
                    JSONArray jArray = jResult.getJSONArray("results");
                    for (int i = 0; i < jArray.length(); i++) {
                        // Each result has to be a JSON object. Any other value makes the cast
                        // throw, which ends the loop but keeps the items already added.
                        JSONObject livefeed_object = (JSONObject) jArray.get(i);
                        if (livefeed_object != null) {
                            // Every field is optional, so a missing key becomes null instead of
                            // throwing. getString turns numbers into their text, and a JSON null
                            // comes back as the text "null", which is why the rows test for that
                            // string.
                            LivefeedItem item = new LivefeedItem(
                                    livefeed_object.has("idlivefeeds") ? livefeed_object.getString("idlivefeeds") : null,
                                    livefeed_object.has("date_publication") ? livefeed_object.getString("date_publication") : null,
                                    livefeed_object.has("message") ? livefeed_object.getString("message") : null,
                                    livefeed_object.has("auteur") ? livefeed_object.getString("auteur") : null,
                                    livefeed_object.has("urlyoutube") ? livefeed_object.getString("urlyoutube") : null,
                                    livefeed_object.has("idyoutube") ? livefeed_object.getString("idyoutube") : null,
                                    livefeed_object.has("type") ? livefeed_object.getString("type") : null,
                                    livefeed_object.has("auteur_nom") ? livefeed_object.getString("auteur_nom") : null,
                                    livefeed_object.has("auteur_photo") ? livefeed_object.getString("auteur_photo") : null,
                                    livefeed_object.has("photo") ? livefeed_object.getString("photo") : null,
                                    livefeed_object.has("photo_width") ? livefeed_object.getString("photo_width") : null,
                                    livefeed_object.has("photo_height") ? livefeed_object.getString("photo_height") : null,
                                    livefeed_object.has("type_perso") ? livefeed_object.getString("type_perso") : null,
                                    livefeed_object.has("question") ? livefeed_object.getString("question") : null,
                                    livefeed_object.has("sondageactif") ? livefeed_object.getString("sondageactif") : null,
                                    livefeed_object.has("reponse1") ? livefeed_object.getString("reponse1") : null,
                                    livefeed_object.has("reponse2") ? livefeed_object.getString("reponse2") : null,
                                    livefeed_object.has("reponse3") ? livefeed_object.getString("reponse3") : null,
                                    livefeed_object.has("reponse4") ? livefeed_object.getString("reponse4") : null,
                                    livefeed_object.has("reponse5") ? livefeed_object.getString("reponse5") : null,
                                    livefeed_object.has("resultat1") ? livefeed_object.getString("resultat1") : null,
                                    livefeed_object.has("resultat2") ? livefeed_object.getString("resultat2") : null,
                                    livefeed_object.has("resultat3") ? livefeed_object.getString("resultat3") : null,
                                    livefeed_object.has("resultat4") ? livefeed_object.getString("resultat4") : null,
                                    livefeed_object.has("resultat5") ? livefeed_object.getString("resultat5") : null,
                                    livefeed_object.has("titre") ? livefeed_object.getString("titre") : null,
                                    livefeed_object.has("description") ? livefeed_object.getString("description") : null,
                                    livefeed_object.has("lien") ? livefeed_object.getString("lien") : null
                            );

                            itemslocal.add(item);
                        }
                    }
                }

            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // This runs on the main thread before doInBackground. Each task is a new instance, so
            // the list is already empty at this point.
            itemslocal.clear();
        }

        @Override
        protected void onPostExecute(Void unused) {
            // An empty batch changes nothing. lastId keeps its value and the next poll repeats the
            // same request.
            if (itemslocal != null && itemslocal.size() > 0) {
                // addItems inserts at the front, so the batch keeps its own order at the top and
                // older rows move down.
                itemsAdapter.addItems(itemslocal);
                // The batch's first item, now the top row, becomes lastId for the next request.
                lastId = itemslocal.get(0).getIdlivefeeds();
                itemsAdapter.notifyDataSetChanged();
            }

            // hideDialog is called whether or not anything arrived, so the initial spinner and any
            // pull-to-refresh spinner stop after each finished task.
            hideDialog();
        }
    }

    /**
     * Parses a timestamp with pattern yyyy-MM-dd kk:mm:ss in UTC and returns a phrase relative to
     * the current time. In that pattern kk is an hour from 1 to 24. Null input and any parse
     * failure both return null.
     */
    private CharSequence getRelativeTimeDisplayString(String date_time) {
        CharSequence ago = null;
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date publishedDate = formatter.parse(date_time);
            long nowMillis = System.currentTimeMillis();
            long publishedMillis = publishedDate.getTime();
            // A minimum resolution of 60 * 1000 ms reports differences under a minute as 0 minutes
            // rather than in seconds. The abbreviated flag shortens the unit words.
            ago = DateUtils.getRelativeTimeSpanString(publishedMillis, nowMillis, 60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE);
        } catch (Exception e) {
            ago = null;
        }

        return ago;
    }

    /**
     * Builds and shows the poll dialog, with the question as its title, one radio button per
     * answer, and send and cancel buttons. The send button passes the poll id and the checked
     * button's zero-based position to postVote.
     */
    private void showSondageForm(final String id, String question, final ArrayList<String> reponses) {
        // Create custom dialog object
        final Dialog dialogsondage = new Dialog(this);
        // Inflate dialog layout
        View view = layoutInflaterService.inflate(R.layout.dialog_sondage, null);
        // Density converts the dp values below to pixels. At density 2, -6 dp becomes -12 px and 8
        // dp becomes 16 px.
        float scale = getResources().getDisplayMetrics().density;

        Button bouton_envoyer = (Button) view.findViewById(R.id.envoyerVote);
        Button bouton_cancel = (Button) view.findViewById(R.id.cancelDedi);

        final TextView titre_sondage = (TextView) view.findViewById(R.id.questionSondage);

        final RadioGroup listReponses = (RadioGroup) view.findViewById(R.id.listReponses);

        for (int i = 0; i < reponses.size(); i++) {
            RadioButton rdbtn = new RadioButton(this);
            // Labels are cut to 30 characters. A 45-character answer shows its first 30
            // characters, while a 12-character answer shows in full.
            int max_length = Math.min(30, reponses.get(i).length());
            rdbtn.setText(reponses.get(i).substring(0, max_length));
            rdbtn.setTextColor(Color.BLACK);
            RadioGroup.LayoutParams lParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The negative bottom margin pulls the radio buttons closer together.
            lParams.setMargins(0, 0, 0, (int) (-6 * scale));
            listReponses.addView(rdbtn, lParams);
            rdbtn.setPadding((int) (8 * scale), 0, 0, 0);
        }
        titre_sondage.setText(question);

        // Set dialog content
        dialogsondage.setContentView(view);

        bouton_envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id_reponse = listReponses.getCheckedRadioButtonId();
                // getCheckedRadioButtonId returns -1 when nothing is chosen, so the send button
                // does nothing until an answer is picked.
                if (id_reponse > 0) {
                    RadioButton r = listReponses.findViewById(id_reponse);
                    // The answer is identified by its child index, not its view id. The third
                    // button is index 2, which postVote sends as answer 3.
                    new postVote(id, listReponses.indexOfChild(r), getApplicationContext(), dialogsondage).execute();
                }
            }
        });

        bouton_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogsondage.dismiss();
            }
        });

        Window window = dialogsondage.getWindow();
        // A transparent window background leaves only the inflated layout's own appearance.
        // Gravity.TOP then anchors the dialog to the top of the screen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wlp1 = window.getAttributes();
        wlp1.gravity = Gravity.TOP;
        window.setAttributes(wlp1);

        // now that the dialog is set up, it's time to show it
        dialogsondage.show();
    }

    /**
     * Sends one vote as a GET request and reports the outcome in a custom toast. It keeps the
     * dialog so it can close the poll form, and the context to build the toast.
     */
    public class postVote extends AsyncTask<Void, Void, Void> {
        private boolean valid_vote = false;
        /**
         * Toast title. It stays null on the error paths, so the title view shows nothing.
         */
        private String title_toast;
        private String message_toast;
        private Dialog dialogsondage;
        private String idsondage;
        private String idreponse;
        private Context context;

        public postVote(String idsondage, int idreponse, Context context, Dialog dialogsondage) {
            this.idsondage = idsondage;
            // answer numbers sent to the server start at 1
            this.idreponse = String.valueOf(idreponse + 1);
            this.context = context;
            this.dialogsondage = dialogsondage;
        }


        @Override
        protected Void doInBackground(Void... unused) {
            try {
                AppConfig config = AppConfig.getInstance(LivefeedActivity.this);
                String url_webservice = (String) config.properties.get("urlSiteRadio");
                // The poll id and the 1-based answer number go into the path. For example, poll 42
                // with answer index 0 gives a URL containing /idlivefeeds/42/reponse/1.
                String url_json = url_webservice + "/api/livefeed/vote/idlivefeeds/" + this.idsondage + "/reponse/" + this.idreponse + "/apikey/YOUR_API_KEY";
                URL url = new URL(url_json);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String result = "";
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                in.close();
                JSONObject response = new JSONObject(result);
                // There are three outcomes. Code success means the vote was saved. Any other code
                // whose message lacks Err is treated as a finished poll. A message containing Err
                // gives try_later.
                if (response.getString("code").equals("success")) {
                    this.valid_vote = true;
                    this.title_toast = getString(R.string.vote_added);
                    this.message_toast = getString(R.string.vote_saved);
                } else {
                    // check si le sondage n'est pas terminé
                    if(!response.getString("message").contains("Err")) {
                        this.valid_vote = true;
                        this.title_toast = getString(R.string.survey_complete);
                        this.message_toast = getString(R.string.survey_over_no_vote);
                    } else {
                        this.message_toast = getString(R.string.try_later);
                    }
                }
                // The dialog is dismissed only when the full request and parse succeed. On any
                // exception it stays open and try_later is shown.
                dialogsondage.dismiss();
            } catch (Exception e) {
                // Any exception ends here with only try_later set, including a reply missing its
                // code or message key.
                this.message_toast = getString(R.string.try_later);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Every outcome gives a toast: vote saved, poll over, or try_later.
            if (this.message_toast != null) {
                // The custom toast layout is inflated anew for each vote. Its title and body are
                // the strings chosen in doInBackground.
                View layout = getLayoutInflater().inflate(R.layout.custom_toast,
                        (ViewGroup) findViewById(R.id.toast_layout_root));
                // The toast is built from the application context passed to the constructor.
                Toast toast = new Toast(this.context.getApplicationContext());
                // Bottom gravity combined with FILL_HORIZONTAL stretches the toast across the
                // width of the screen.
                toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                TextView title = (TextView) layout.findViewById(R.id.titreToast);
                title.setText(this.title_toast);
                TextView text = (TextView) layout.findViewById(R.id.contenuToast);
                text.setText(this.message_toast);
                toast.show();
            }
        }
    }

    /**
     * Returns an ACTION_SEND text/plain intent bound to the first matching Twitter client, or null
     * if none matches. The outer loop walks the preference list, so an earlier entry wins even
     * when a later one appears first among the resolved activities. Package names match by prefix.
     */
    public Intent findTwitterClient() {
        final String[] twitterApps = {
                "com.twitter.android",
                "com.levelup.touiteur",
                "com.twidroid",
                "com.handmark.tweetcaster",
                "com.thedeck.android"
        };
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setType("text/plain");
        final PackageManager packageManager = getPackageManager();
        // MATCH_DEFAULT_ONLY limits the result to activities that accept the default category,
        // which is what startActivity needs.
        List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < twitterApps.length; i++) {
            for (ResolveInfo resolveInfo : list) {
                String p = resolveInfo.activityInfo.packageName;
                if (p != null && p.startsWith(twitterApps[i])) {
                    tweetIntent.setPackage(p);
                    return tweetIntent;
                }
            }
        }

        return null;
    }

    /**
     * Shares itemToShare as a link post and does nothing if the dialog cannot show link content.
     * Without a lien, the configured site URL is shared instead. The photo and title are added
     * only when present, so itemToShare has to be set by a share button first.
     */
    @Override
    protected void shareOnFacebook(){
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            AppConfig config = AppConfig.getInstance(this);
            Uri default_url = Uri.parse(itemToShare.getLien() != null ? itemToShare.getLien() : (String) config.properties.get("urlSiteRadio"));

            ShareLinkContent.Builder content = new ShareLinkContent.Builder().setContentUrl(default_url);

            if (itemToShare.getPhoto() != null) {
                content.setImageUrl(Uri.parse(itemToShare.getPhoto()));
            }
            if (itemToShare.getTitre() != null) {
                content.setContentTitle(itemToShare.getTitre());
            }

            shareDialog.show(content.build());
        }
    }

    /**
     * Builds the text shared by Twitter and mail: the message, then the question after a dash. For
     * resultat items, the results follow, joined by commas and stopping at the first missing or
     * empty one. With results A and B and no third, the text ends in " - A, B".
     */
    private String getShareText(){
        String text = itemToShare.getMessage();

        if (itemToShare.getQuestion() != null && itemToShare.getQuestion().length() > 0) {
            text += " - " + itemToShare.getQuestion();
        }

        if (itemToShare.getType().equals("resultat") && itemToShare.getResultat1() != null && itemToShare.getResultat1().length() > 0) {
            text += " - " + itemToShare.getResultat1();
            if (itemToShare.getResultat2() != null && itemToShare.getResultat2().length() > 0) {
                text += ", " + itemToShare.getResultat2();
                if (itemToShare.getResultat3() != null && itemToShare.getResultat3().length() > 0) {
                    text += ", " + itemToShare.getResultat3();
                    if (itemToShare.getResultat4() != null && itemToShare.getResultat4().length() > 0) {
                        text += ", " + itemToShare.getResultat4();
                        if (itemToShare.getResultat5() != null && itemToShare.getResultat5().length() > 0) {
                            text += ", " + itemToShare.getResultat5();
                        }
                    }
                }
            }
        }

        return text;
    }

    /**
     * The mail body is HTML. It holds the share text, then one link, then the photo URL only when
     * there is no YouTube URL. The link is a valid YouTube URL if there is one, else a valid lien,
     * else the site's /livefeeds page. Html.fromHtml turns the br tags into line breaks in the
     * plain-text extra.
     */
    private void shareOnMail(){
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/html");

        AppConfig config = AppConfig.getInstance(this);
        String nomRadio = (String) config.properties.get("nomRadio");
        String defaultLink = (String) config.properties.get("urlSiteRadio");

        String text = getShareText();

        if (itemToShare.getUrlyoutube() != null && URLUtil.isValidUrl(itemToShare.getUrlyoutube())) {
            text += "<br /><br />" + itemToShare.getUrlyoutube();
        } else if (itemToShare.getLien() != null && URLUtil.isValidUrl(itemToShare.getLien())) {
            text += "<br /><br />" + itemToShare.getLien();
        } else {
            text += "<br /><br />" + defaultLink + "/livefeeds";
        }


        if (itemToShare.getPhoto() != null && itemToShare.getUrlyoutube() == null) {
            text += "<br /><br />" + itemToShare.getPhoto();
        }

        // The subject formats on_android_app with the radio name and an empty second argument.
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getString(R.string.on_android_app), nomRadio, ""));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text));

        startActivity(Intent.createChooser(sharingIntent, getString(R.string.send_mail)));
    }

    /**
     * Tweets the share text plus at most one URL, chosen in order: a valid YouTube URL, else a
     * valid lien, else the photo URL, which is not validated. If no listed client is installed,
     * only a short toast appears.
     */
    private void shareOnTwitter(){
        Intent tweetIntent = findTwitterClient();
        if (tweetIntent != null) {
            String text = getShareText();

            if (itemToShare.getUrlyoutube() != null && URLUtil.isValidUrl(itemToShare.getUrlyoutube())) {
                text += " " + itemToShare.getUrlyoutube();
            } else if(itemToShare.getLien() != null && URLUtil.isValidUrl(itemToShare.getLien())) {
                text += " " + itemToShare.getLien();
            } else if (itemToShare.getPhoto() != null) {
                text += " " + itemToShare.getPhoto();
            }

            tweetIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(tweetIntent);
        } else {
            Toast.makeText(this, getString(R.string.no_twitter), Toast.LENGTH_SHORT).show();
        }
    }

    //1x1 light grey drawable shown while images load
    private BitmapDrawable getPlaceHolder() {
        // A new one-pixel bitmap is made on every call, so each image request gets its own
        // placeholder drawable.
        Rect rect = new Rect(0, 0, 1, 1);
        Bitmap image = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        int color = Color.parseColor("#f7f7f7");
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(rect, paint);
        return new BitmapDrawable(getResources(), image);
    }

    /**
     * Adapter for livefeed items, each with a share button
     *
     */
    private class ItemAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Feed items with the newest batch at index 0. Rows read from this list by position.
         */
        private List<LivefeedItem> articles = new ArrayList<LivefeedItem>();
        private LayoutInflater layoutInflater;
        /**
         * Radio name from the configuration, shown as the author when an item has no usable
         * author.
         */
        private String nomRadio;

        /**
         * Row layout codes. ListView requires view types to run from 0 to getViewTypeCount() - 1,
         * which is 0 to 4 here.
         */
        private static final int TYPE_PERSO     = 0;
        private static final int TYPE_CONTENU   = 1;
        private static final int TYPE_FACEBOOK  = 2;
        private static final int TYPE_TWITTER   = 3;
        private static final int TYPE_RESULTAT  = 4;

        public ItemAdapter() {
            super();
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            AppConfig config = AppConfig.getInstance(LivefeedActivity.this);
            nomRadio = (String) config.properties.get("nomRadio");
        }

        @Override
        public int getViewTypeCount() {
            // Five, one for each TYPE_ constant.
            return 5;
        }

        /**
         * Two switches map the feed type to a row layout. Traced through both, perso goes to 0 and
         * then TYPE_PERSO, facebook to 1 and then TYPE_FACEBOOK, tweet to 2 and then TYPE_TWITTER,
         * and resultat to 3 and then TYPE_RESULTAT. Any other type, such as podcasts or agenda,
         * stays -1 and falls to TYPE_CONTENU.
         */
        @Override
        public int getItemViewType(int position) {
            LivefeedItem item = getItem(position);

            //first map the feed type to an intermediate code, then the code to the row type
            int result = -1;
            switch (item.getType()){
                case "perso":
                    result = TYPE_PERSO;
                    break;
                case "facebook":
                    result = TYPE_CONTENU;
                    break;
                case "tweet":
                    result = TYPE_FACEBOOK;
                    break;
                case "resultat":
                    result = TYPE_TWITTER;
                    break;
            }

            switch (result){
                case TYPE_PERSO:
                    result = TYPE_PERSO;
                    break;
                case TYPE_CONTENU:
                    result = TYPE_FACEBOOK;
                    break;
                case TYPE_FACEBOOK:
                    result = TYPE_TWITTER;
                    break;
                case TYPE_TWITTER:
                    result = TYPE_RESULTAT;
                    break;
                default:
                    result = TYPE_CONTENU;
                    break;
            }

            return result;
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public LivefeedItem getItem(int position) {
            return articles.get(position);
        }

        /**
         * Inserts the batch at the front in its own order. Duplicates are not checked, so an item
         * returned twice appears twice.
         */
        public void addItems(List<LivefeedItem> items) {
            articles.addAll(0, items);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so the same item reports a different id after items are
            // prepended.
            return position;
        }

        /**
         * Each call inflates a fresh layout for the item's row type, replacing convertView in all
         * five cases. The type-specific branch adds photo, poll, result or link views inside the
         * row's elements layout. The shared tail then fills the message, author, date, author
         * photo and share button.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder = new ViewHolder();
            int type = getItemViewType(position);
            final LivefeedItem item = articles.get(position);

            float scale = getResources().getDisplayMetrics().density;

            LayoutParams lParams;

            //get screen size
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Screen width in pixels, the base for scaling photo heights.
            int screenWidth = size.x;

            switch (type) {
                case TYPE_PERSO:
                    vi = layoutInflater.inflate(R.layout.livefeed_item_perso, null);
                    RelativeLayout layout_perso = (RelativeLayout) vi.findViewById(R.id.elements);


                    holder.photo = (ImageView) vi.findViewById(R.id.photo);
                    boolean photo_perso = false;
                    // Width and height arrive as strings. A missing value, the literal "null", an
                    // empty value or a zero width means the size is unknown, and in that case no
                    // photo area is shown for this row.
                    if (item.getPhoto() != null && item.getPhoto_width() != null && !item.getPhoto_width().equals("null") && !item.getPhoto_width().equals("") && !item.getPhoto_width().equals("0") && item.getPhoto_height() != null && !item.getPhoto_height().equals("null") && !item.getPhoto_height().equals("")) {
                        photo_perso = true;
                        lParams = (LayoutParams) holder.photo.getLayoutParams();
                        lParams.setMargins(0, (int) (10 * scale), 0, 0);

                        int width = (int) (Integer.parseInt(item.getPhoto_width()) * scale);
                        int height = (int) (Integer.parseInt(item.getPhoto_height()) * scale);
                        // The height keeps the photo's aspect ratio over the screen width less 93
                        // dp, and density cancels out. At density 2 on a 1080 px screen, a 600 x
                        // 400 photo gives 800 * (1080 - 186) / 1200 = 596 px.
                        lParams.height = (height * (screenWidth - (int) (93 * scale))) / width;

                        holder.photo.setVisibility(View.VISIBLE);
                        final String url_photo = item.getPhoto();
                        final String type_media = item.getType_perso();
                        final String id_yt = item.getUrlyoutube();
                        UrlImageViewHelper.setUrlDrawable(holder.photo, item.getPhoto(), getPlaceHolder());

                        // For video media, a play icon is drawn centred over a copy of the current
                        // bitmap. With a 200 x 100 image and a 60 x 60 icon, the icon's top-left
                        // corner lands at (70, 20).
                        if (type_media.equals("video")) {
                            Bitmap bitmapImage = ((BitmapDrawable)holder.photo.getDrawable()).getBitmap();

                            //override picture with play icon
                            int w = bitmapImage.getWidth();
                            int h = bitmapImage.getHeight();
                            Bitmap playImage = BitmapFactory.decodeResource(getResources(), R.drawable.btn_play_video);
                            int pw = playImage.getWidth();
                            int ph = playImage.getHeight();
                            Bitmap newImage = Bitmap.createBitmap(w, h, bitmapImage.getConfig());

                            Canvas canvas = new Canvas(newImage);
                            Matrix matrix = new Matrix();

                            canvas.drawBitmap(bitmapImage, matrix, null);

                            // Place the image
                            canvas.drawBitmap(playImage, (w - pw) / 2, (h - ph) / 2, new Paint());

                            holder.photo.setImageBitmap(newImage);
                        }

                        holder.photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Photo media opens the photo viewer. Any other type_perso value
                                // opens the video screen with the item's urlyoutube value.
                                if (type_media.equals("photo")) {
                                    openPhoto(url_photo);
                                } else {
                                    openVideo(id_yt);
                                }
                            }
                        });
                    }

                    //add sondage (dynamically)
                    if (item.getQuestion() != null) {
                        View sondage = layoutInflaterService.inflate(R.layout.livefeed_sondage, layout_perso, false);
                        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        // The poll block sits below the photo when one is shown, and below the
                        // message otherwise.
                        if (photo_perso){
                            p.addRule(RelativeLayout.BELOW, R.id.photo);
                        } else {
                            p.addRule(RelativeLayout.BELOW, R.id.message);
                        }
                        p.setMargins(0, (int) (10 * scale), 0, 0);
                        layout_perso.addView(sondage, p);

                        holder.sondage = (LinearLayout) sondage;
                        holder.question = (TextView) sondage.findViewById(R.id.question);
                        holder.bouton_participer_sondage = (Button) sondage.findViewById(R.id.bouton_participer_sondage);

                        holder.question.setText(item.getQuestion());

                        //get sondage actif
                        if (!item.getSondageactif().equals("1")) {
                            // Any sondageactif other than "1" disables the button, gives it the
                            // inactive colour and sets its text to survey_complete.
                            holder.bouton_participer_sondage.setText(getString(R.string.survey_complete));
                            holder.bouton_participer_sondage.setBackgroundColor(getResources().getColor(R.color.btn_sondage_inactif));
                            holder.bouton_participer_sondage.setEnabled(false);
                        } else {
                            // on recupere les elements du sondage
                            // Create custom dialog object et ajoute un onclick sur le bouton repondre si le sondage est actif
                            final String idsondage = item.getIdlivefeeds();
                            final ArrayList<String> listReponses = new ArrayList<>();

                            final String qst = item.getQuestion();
                            // reponse1 is always added, while the others are added only when
                            // non-null. A position in this list later becomes the answer number
                            // postVote sends, the index plus one.
                            listReponses.add(item.getReponse1());
                            if (item.getReponse2() != null) {
                                listReponses.add(item.getReponse2());
                            }
                            if (item.getReponse3() != null) {
                                listReponses.add(item.getReponse3());
                            }
                            if (item.getReponse4() != null) {
                                listReponses.add(item.getReponse4());
                            }
                            if (item.getReponse5() != null) {
                                listReponses.add(item.getReponse5());
                            }

                            //set event
                            holder.bouton_participer_sondage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSondageForm(idsondage, qst, listReponses);
                                }
                            });
                        }
                    }
                    break;
                case TYPE_CONTENU:
                    vi = layoutInflater.inflate(R.layout.livefeed_item_contenu, null);

                    holder.photo_contenu = (ImageView) vi.findViewById(R.id.photo_contenu);
                    holder.titre_contenu = (TextView) vi.findViewById(R.id.titre_contenu);
                    holder.description_contenu = (TextView) vi.findViewById(R.id.description_contenu);
                    holder.bouton_contenu = (Button) vi.findViewById(R.id.bouton_contenu);

                    if (item.getPhoto() != null) {
                        UrlImageViewHelper.setUrlDrawable(holder.photo_contenu, item.getPhoto(), getPlaceHolder());
                    }
                    holder.titre_contenu.setText(item.getTitre());
                    // The description arrives as HTML. fromHtml(...).toString() shows it as plain
                    // text without tags.
                    holder.description_contenu.setText(android.text.Html.fromHtml(item.getDescription()).toString());

                    //set bouton informations
                    holder.bouton_contenu.setText(getString(R.string.read_news));
                    // The default label is read_news, replaced for podcasts, galeries, videos and
                    // agenda. These types reach this branch because getItemViewType sends every
                    // unlisted type to TYPE_CONTENU.
                    if(item.getType().equals("podcasts")) {
                        holder.bouton_contenu.setText(getString(R.string.listen_podcast));
                    } else if(item.getType().equals("galeries")) {
                        holder.bouton_contenu.setText(getString(R.string.see_pictures));
                    } else if(item.getType().equals("videos")) {
                        holder.bouton_contenu.setText(getString(R.string.watch_video));
                    } else if(item.getType().equals("agenda")) {
                        holder.bouton_contenu.setText(getString(R.string.more_infos));
                    }

                    final String lien = item.getLien();
                    holder.bouton_contenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openContenu(lien);
                        }
                    });

                    break;
                case TYPE_FACEBOOK:
                    vi = layoutInflater.inflate(R.layout.livefeed_item_facebook, null);
                    RelativeLayout layout = (RelativeLayout) vi.findViewById(R.id.elements);

                    holder.photo = (ImageView) vi.findViewById(R.id.photo);
                    boolean photo_fb = false;
                    if (item.getPhoto() != null) {
                        photo_fb = true;

                        // Missing or "null" sizes are written back onto the item as "0", so later
                        // getView calls for the same item also see 0.
                        if (item.getPhoto_height() == null || item.getPhoto_height().equals("null")) {
                            item.setPhoto_height("0");
                        }

                        if (item.getPhoto_width() == null || item.getPhoto_width().equals("null")) {
                            item.setPhoto_width("0");
                        }

                        lParams = (LayoutParams) holder.photo.getLayoutParams();
                        lParams.setMargins(0, (int) (10 * scale), 0, 0);

                        int width = (int) (Integer.parseInt(item.getPhoto_width()) * scale);
                        int height = (int) (Integer.parseInt(item.getPhoto_height()) * scale);

                        // A zero width or height collapses the photo area to height 0, although
                        // the image is still requested.
                        if (width > 0 && height > 0) {
                            lParams.height = (height * (screenWidth - (int) (93 * scale))) / width;
                        } else {
                            lParams.height = 0;
                        }

                        holder.photo.setVisibility(View.VISIBLE);
                        UrlImageViewHelper.setUrlDrawable(holder.photo, item.getPhoto(), getPlaceHolder());

                        final String url_photo = item.getPhoto();
                        UrlImageViewHelper.setUrlDrawable(holder.photo, item.getPhoto(), getPlaceHolder());

                        holder.photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openPhoto(url_photo);
                            }
                        });
                    }

                    //lien (if facebook)
                    if (item.getLien() != null && URLUtil.isValidUrl(item.getLien())) {
                        View bouton_lien = layoutInflaterService.inflate(R.layout.livefeed_lien, layout, false);
                        // The link button is 190 x 30 dp, centred horizontally and placed under
                        // the photo when one is shown, else under the message.
                        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) (190 * scale), (int) (30 * scale));

                        if (photo_fb){
                            p.addRule(RelativeLayout.BELOW, R.id.photo);
                        } else {
                            p.addRule(RelativeLayout.BELOW, R.id.message);
                        }

                        p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        p.setMargins(0, (int) (10 * scale), 0, 0);
                        layout.addView(bouton_lien, p);

                        holder.lien = (Button) bouton_lien.findViewById(R.id.lien);
                        holder.lien.setText(R.string.more_infos);

                        final String link = item.getLien();
                        holder.lien.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openContenu(link);
                            }
                        });
                    }

                    break;
                case TYPE_TWITTER:
                    vi = layoutInflater.inflate(R.layout.livefeed_item_twitter, null);
                    RelativeLayout layout_twitter = (RelativeLayout) vi.findViewById(R.id.elements);

                    holder.photo = (ImageView) vi.findViewById(R.id.photo);
                    boolean photo_twitter = false;
                    if (item.getPhoto() != null) {
                        photo_twitter = true;
                        lParams = (LayoutParams) holder.photo.getLayoutParams();
                        lParams.setMargins(0, (int) (10 * scale), 0, 0);

                        // As for facebook rows, a missing or "null" size counts as 0, and a zero
                        // size collapses the photo area to height 0.
                        int width = item.getPhoto_width() == null || item.getPhoto_width().equals("null") ? 0 : (int) (Integer.parseInt(item.getPhoto_width()) * scale);
                        int height = item.getPhoto_height() == null || item.getPhoto_height().equals("null") ? 0 : (int) (Integer.parseInt(item.getPhoto_height()) * scale);
                        lParams.height = width > 0 ? (height * (screenWidth - (int) (93 * scale))) / width : 0;

                        holder.photo.setVisibility(View.VISIBLE);
                        UrlImageViewHelper.setUrlDrawable(holder.photo, item.getPhoto(), getPlaceHolder());

                        final String url_photo = item.getPhoto();
                        UrlImageViewHelper.setUrlDrawable(holder.photo, item.getPhoto(), getPlaceHolder());

                        holder.photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openPhoto(url_photo);
                            }
                        });
                    }

                    //lien
                    if (item.getLien() != null && URLUtil.isValidUrl(item.getLien())) {
                        View bouton_lien = layoutInflaterService.inflate(R.layout.livefeed_lien, layout_twitter, false);
                        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) (190 * scale), (int) (30 * scale));

                        if (photo_twitter){
                            p.addRule(RelativeLayout.BELOW, R.id.photo);
                        } else {
                            p.addRule(RelativeLayout.BELOW, R.id.message);
                        }

                        p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        p.setMargins(0, (int) (10 * scale), 0, 0);
                        layout_twitter.addView(bouton_lien, p);

                        holder.lien = (Button) bouton_lien.findViewById(R.id.lien);
                        holder.lien.setText(R.string.more_infos);

                        final String link = item.getLien();
                        holder.lien.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openContenu(link);
                            }
                        });
                    }

                    break;
                case TYPE_RESULTAT:
                    vi = layoutInflater.inflate(R.layout.livefeed_item_resultats, null);
                    RelativeLayout layout_resultats = (RelativeLayout) vi.findViewById(R.id.elements);

                    holder.photo = (ImageView) vi.findViewById(R.id.photo);
                    boolean photo_resultats = false;
                    if (item.getPhoto() != null) {
                        photo_resultats = true;

                        lParams = (LayoutParams) holder.photo.getLayoutParams();
                        lParams.setMargins(0, (int) (10 * scale), 0, 0);

                        // As for facebook rows, a missing or "null" size counts as 0, and a zero
                        // size collapses the photo area to height 0.
                        int width = item.getPhoto_width() == null || item.getPhoto_width().equals("null") ? 0 : (int) (Integer.parseInt(item.getPhoto_width()) * scale);
                        int height = item.getPhoto_height() == null || item.getPhoto_height().equals("null") ? 0 : (int) (Integer.parseInt(item.getPhoto_height()) * scale);
                        lParams.height = width > 0 ? (height * (screenWidth - (int) (93 * scale))) / width : 0;

                        holder.photo.setVisibility(View.VISIBLE);
                        UrlImageViewHelper.setUrlDrawable(holder.photo, item.getPhoto(), getPlaceHolder());

                        final String url_photo = item.getPhoto();
                        UrlImageViewHelper.setUrlDrawable(holder.photo, item.getPhoto(), getPlaceHolder());

                        holder.photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openPhoto(url_photo);
                            }
                        });
                    }

                    //add sondage (dynamically)
                    if (item.getQuestion() != null) {
                        View sondage = layoutInflaterService.inflate(R.layout.livefeed_resultats_sondage, layout_resultats, false);
                        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        if (photo_resultats){
                            p.addRule(RelativeLayout.BELOW, R.id.photo);
                        } else {
                            p.addRule(RelativeLayout.BELOW, R.id.message);
                        }
                        p.setMargins(0, (int) (10 * scale), 0, 0);
                        layout_resultats.addView(sondage, p);

                        holder.sondage = (LinearLayout) sondage;
                        holder.question = (TextView) sondage.findViewById(R.id.question);
                        holder.resultats = (TextView) sondage.findViewById(R.id.resultats);

                        holder.question.setText(item.getQuestion());

                        // Result lines are joined by newlines and stop at the first null, so a
                        // null resultat2 also hides results 3 to 5.
                        if (item.getResultat1() != null) {
                            String resultats = item.getResultat1();
                            if (item.getResultat2() != null) {
                                resultats += "\n" + item.getResultat2();
                                if (item.getResultat3() != null) {
                                    resultats += "\n" + item.getResultat3();
                                    if (item.getResultat4() != null) {
                                        resultats += "\n" + item.getResultat4();
                                        if (item.getResultat5() != null) {
                                            resultats += "\n" + item.getResultat5();
                                        }
                                    }
                                }
                            }
                            holder.resultats.setText(resultats);
                        }
                    }
                    break;
            }

            //find views
            holder.message = (TextView) vi.findViewById(R.id.message);
            holder.auteur = (TextView) vi.findViewById(R.id.auteur);
            holder.date = (TextView) vi.findViewById(R.id.date);
            holder.photo_auteur = (RoundedImageView) vi.findViewById(R.id.photo_auteur);
            holder.btn_share = (ImageButton) vi.findViewById(R.id.btn_share);

            //share
            holder.btn_share.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    itemToShare = item;

                    CharSequence[] items = {"Facebook", "Twitter", "Email"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(LivefeedActivity.this);
                    builder.setTitle(getString(R.string.share_with));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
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
                                default:
                                    break;
                            }
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            // A missing or unparsable date gives null, and the date view then shows no text.
            CharSequence date_publication = getRelativeTimeDisplayString(item.getDate_publication());

            holder.date.setText(date_publication);

            String msg = item.getMessage();
            holder.message.setText(msg);

            String auteur;
            // A missing or "null" value falls back from auteur to auteur_nom, and then to the
            // radio name.
            if (item.getAuteur() != null && !item.getAuteur().equals("null")) {
                auteur = item.getAuteur();
            } else if (item.getAuteur_nom() != null && !item.getAuteur_nom().equals("null")) {
                auteur = item.getAuteur_nom();
            } else {
                auteur = nomRadio;
            }
            holder.auteur.setText(auteur);
            // The author photo goes through UrlImageViewHelper with a placeholder on every call,
            // whether or not the item has an author photo.
            UrlImageViewHelper.setUrlDrawable(holder.photo_auteur, item.getAuteur_photo(), getPlaceHolder());

            holder.position = position;

            return vi;
        }

        @Override
        public void onClick(View v) {
            Integer position = ((ViewHolder) v.getTag()).position;
        }
    }

    /**
     * Holds the views found for one row. Fields for parts that a row's type lacks stay null.
     */
    static class ViewHolder {
        ImageView photo;
        ImageView photo_contenu;
        TextView message;
        TextView auteur;
        TextView date;
        TextView titre_contenu;
        TextView description_contenu;
        RoundedImageView photo_auteur;
        LinearLayout sondage;
        Button lien;
        TextView question;
        TextView resultats;
        Button bouton_participer_sondage;
        Button bouton_contenu;
        ImageButton btn_share;

        int position;
    }
}
