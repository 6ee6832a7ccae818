/*
 * Checks the message, form-encodes both fields and hands the bytes to postDedicace. That task
 * reads the site URL from the stored config, posts the body, and counts the send as done only when
 * the reply's "code" is "success". showToast then shows the outcome in the custom toast layout.
 * envoyer and showToast are protected, and postDedicace takes any action, content type and body.
 */
package com.zenrano.comdataradio;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * Written dedication: a name and a message sent to the station's back end, the outcome shown in a
 * toast as the live-feed vote's is. An empty message is not sent.
 */
@EActivity(R.layout.activity_dedicaces)
public class DedicacesActivity extends BaseOtherActivity {
    @Extra
    protected String headerColor;

    @Extra
    protected String headerTextColor;

    @Extra
    protected String titre;

    @Extra
    protected int idonglet;

    @ViewById
    protected EditText nom;

    @ViewById
    protected EditText message;

    @Override
    protected void init() {
        super.initHeader(headerColor, headerTextColor, titre, false);
        currentItem = idonglet;
    }

    @Click
    protected void envoyer() {
        // Because of trim, a message of only spaces counts as empty; the name may be empty.
        if (message.getText().toString().trim().isEmpty()) {
            showToast(getString(R.string.error), getString(R.string.dedicace_vide));
            return;
        }
        // Uri.encode percent-encodes each field, so & or = in the text cannot split the form. For
        // example, the name A&B is sent as nom=A%26B.
        String formulaire = "nom=" + Uri.encode(nom.getText().toString()) + "&message=" + Uri.encode(message.getText().toString());
        // The encoded text is plain ASCII, so the default charset used by getBytes leaves it
        // unchanged.
        new postDedicace("add", "application/x-www-form-urlencoded", formulaire.getBytes()).execute();
    }

    protected void showToast(String title_toast, String message_toast) {
        View layout = getLayoutInflater().inflate(R.layout.custom_toast, null);
        Toast toast = new Toast(getApplicationContext());
        // Fills the bottom of the screen across its width, with no offset.
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        ((TextView) layout.findViewById(R.id.titreToast)).setText(title_toast);
        ((TextView) layout.findViewById(R.id.contenuToast)).setText(message_toast);
        toast.show();
    }

    /**
     * Posts a dedication to {urlSiteRadio}/api/dedicaces/{action}/apikey/..., which answers
     * {"code":"success"} once it has it, and shows the outcome.
     */
    public class postDedicace extends AsyncTask<Void, Void, Boolean> {
        /**
         * The path segment after /api/dedicaces/, such as "add" for a written dedication.
         */
        private final String action;
        private final String type;
        /**
         * The whole request body, written in one go.
         */
        private final byte[] contenu;

        public postDedicace(String action, String type, byte[] contenu) {
            this.action = action;
            this.type = type;
            this.contenu = contenu;
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            try {
                // With no stored config, properties is null, so this throws and the catch turns it
                // into a failure toast.
                AppConfig config = AppConfig.getInstance(DedicacesActivity.this);
                String url_webservice = (String) config.properties.get("urlSiteRadio");
                URL url = new URL(url_webservice + "/api/dedicaces/" + action + "/apikey/YOUR_API_KEY");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // With output enabled, HttpURLConnection sends the request as a POST.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", type);
                OutputStream out = urlConnection.getOutputStream();
                out.write(contenu);
                out.close();
                // Asking for the response input throws on an HTTP error status, and that counts as
                // a failure.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String result = "";
                String line = "";
                // Lines are joined with no separator, which leaves the JSON readable.
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
                // A reply that is not JSON or has no "code" throws and gives false; any other code
                // also gives false.
                return new JSONObject(result).getString("code").equals("success");
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean envoyee) {
            // Runs on the UI thread; the fields are kept after a send.
            if (envoyee) {
                showToast(getString(R.string.dedicace_envoyee), getString(R.string.dedicace_merci));
            } else {
                showToast(getString(R.string.error), getString(R.string.try_later));
            }
        }
    }

    /**
     * No sharing on this screen.
     */
    @Override
    protected void shareOnFacebook() {
    }
}
