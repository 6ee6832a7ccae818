package com.zenrano.comdataradio.notifications;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenrano.comdataradio.AppConfig;
import com.zenrano.comdataradio.R;
import com.zenrano.comdataradio.autov2.utils.LogHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registers the device's messaging token with the radio's back end (api/push/register), so that
 * it can send notifications. The players create it directly; it is not a started service.
 */
public class MyInstanceIDListenerService {

    private static final String TAG = LogHelper.makeLogTag(MyInstanceIDListenerService.class);

    /** Sends the messaging token to the back end, off the main thread, once it is ready. */
    public void sendFirebaseTokenWhenReady(Context context) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null) {
            // Not ready yet: the next player start sends it
            return;
        }
        String formulaire = "idapplications=" + URLEncoder.encode(String.valueOf(AppConfig.getInstance(context).properties.get("idapplications")))
                + "&token=" + URLEncoder.encode(token)
                + "&platform=android";
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                try {
                    HttpURLConnection connexion = (HttpURLConnection) new URL(params[0]).openConnection();
                    connexion.setRequestMethod("POST");
                    connexion.setDoOutput(true);
                    connexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream sortie = connexion.getOutputStream();
                    sortie.write(params[1].getBytes("UTF-8"));
                    sortie.close();
                    LogHelper.d(TAG, "push register: ", connexion.getResponseCode());
                    connexion.disconnect();
                } catch (IOException e) {
                    LogHelper.e(TAG, e, "push register failed");
                }
                return null;
            }
        }.execute(context.getString(R.string.webservices_url) + "api/push/register", formulaire);
    }
}
