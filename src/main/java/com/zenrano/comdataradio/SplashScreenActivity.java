/*
 * Runs the startup sequence that decides whether to fetch a fresh app configuration and then opens
 * the first player screen. init checks the location permission and calls startApp, which wipes
 * local data on the first run and reads the application id from the bundled plist. checkStatus
 * then asks the server for the app's status and last update date. Depending on the result, it
 * either downloads the configuration (telechargerApplication) or goes straight to
 * launchApplication. launchApplication may show an interstitial ad before launchActivity starts
 * the player and closes this screen. AndroidAnnotations runs @Background methods off the UI thread
 * and @UiThread methods on it, so the chain hops between threads and shares its state through
 * fields.
 */
package com.zenrano.comdataradio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

import xmlwise.Plist;

@EActivity(R.layout.activity_splash_screen)
public class SplashScreenActivity extends Activity {
    /**
     * Preference file holding the last stored server update date; it is cleared on the first run.
     */
    private static final String PREFS_NAME = "radiokingpreferences";
    private static final int STOPSPLASH = 0;

    private static final String TAG = "SPLASHSCREEN";

    /**
     * Read from the bundled plist in startApp and sent with every status and config request.
     */
    protected String idapplications;
    /**
     * Status map from the last checkStatus, or null when the server gave no answer;
     * telechargerApplication reads it to save the server date.
     */
    private Map<String, String> infos;

    /**
     * Counts configuration downloads started from launchApplication, bounding retries when the
     * stored config stays incomplete.
     */
    private int test_telechargerApplication = 0;

    private InterstitialAd interstitial;
    private boolean alreadyLoad;  // chargement unique de la pub

    @AfterViews
    protected void init() {
        infos = null;
        alreadyLoad = false;

        // Runtime permissions exist only from Android 6 on, so older devices start at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String permissions[] = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
                ActivityCompat.requestPermissions(this, permissions, 1);
            }else {
                startApp();
            }

        }else{
            startApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // The app starts once the dialog returns results, whether the user granted or
                    // denied the permission.
                    startApp();
                }
                break;
            }
        }
    }

    private void startApp(){

        // First-run flag lives in its own preference file, so the clear of PREFS_NAME below does
        // not reset it.
        SharedPreferences prefs = getSharedPreferences("com.zenrano.comdataradioappv5", Context.MODE_PRIVATE);
        boolean firstrun = prefs.getBoolean("firstrunv5", true);

        if (firstrun){
            // The flag is written first, so the wipe below happens once even if it throws.
            prefs.edit().putBoolean("firstrunv5", false).apply();

            // On vide les fichiers et les préférences
            File dir = getFilesDir();
            // listFiles returns null if the directory cannot be read, which throws here.
            for (File file : dir.listFiles()){
                file.delete();
            }
            // Removing the stored date here forces the network check and a full download below.
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        }


        AssetManager assetManager = getAssets();

        InputStream is;
        try {
            is = assetManager.open("application.plist");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            // Lines are joined without newlines, which is fine for the plist XML parser.
            String content = "";
            while ((line = reader.readLine()) != null) {
                content += line;
            }
            is.close();

            Map<String, Object> properties = Plist.fromXml(content);

            idapplications = (String) properties.get("idapplications");
            // Vérifier si l'application a déjà été utilisée

            String date_derniere_maj_phone = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("date_derniere_maj_phone", null);

            // No stored date means no configuration was saved yet, so the app cannot start
            // offline.
            if( date_derniere_maj_phone == null ){
                // Si aucune connexion réseau, on ne peut pas recueillir les données
                if( !isNetworkOnline() ){
                    alertePremierLancement();
                    return;
                }
            }


            checkStatus();

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UiThread
    protected void launchApplication(){

        AppConfig config = AppConfig.getInstance(this);
        // A configuration missing its id or its tab list is treated as absent and fetched again.
        if( (config.properties == null) || config.properties.get("idapplications") == null || config.properties.get("onglets") == null ){
            // telechargerApplication runs in the background and comes back here once the counter
            // has gone up, so at most three downloads are tried from here before the error.
            if( test_telechargerApplication > 2 ){
                errorDownload();
            }else{
                SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

                editor.remove("date_derniere_maj_phone");
                editor.apply();

                // Passing true makes a failed store show the fatal dialog straight away.
                telechargerApplication(true);
                test_telechargerApplication++;
            }
        }else{
            // Gestion de la pub si options
            if( config.properties.get("pubOption").equals("YES") && config.properties.get("pubProvider").equals("admob")  ){
                // alreadyLoad becomes true after the ad closes or fails, so the second pass
                // through here skips the ad.
                if( !alreadyLoad ){
                    if( config.properties.get("admobId") != null ){
                        // Prepare the Interstitial Ad
                        interstitial = new InterstitialAd(this);
                        interstitial.setAdUnitId((String) config.properties.get("admobId"));
                        // Prepare an Interstitial Ad Listener
                        interstitial.setAdListener(new AdListener() {
                            @Override public void onAdClosed() {
                                if( !alreadyLoad ){
                                    alreadyLoad = true;
                                    // Re-entering launchApplication with alreadyLoad set reaches
                                    // launchActivity.
                                    launchApplication();
                                }
                            }
                            @Override public void onAdLeftApplication() {}
                            @Override public void onAdOpened() {}
                            @Override
                            public void onAdLoaded() {
                                // The ad shows itself as soon as it loads; the player starts only
                                // after it is closed.
                                if (interstitial.isLoaded()) {
                                    interstitial.show();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int reason) {
                                if( !alreadyLoad ){
                                    alreadyLoad = true;
                                    launchApplication();
                                }
                            }


                        });
                        // Prepare an Interstitial Ad Request
                        AdRequest adRequest = new AdRequest.Builder().build();
                        // Load the Interstitial Ad
                        interstitial.loadAd(adRequest);
                    }else{
                        launchActivity();
                    }

                }else{
                    launchActivity();
                }
            }else{
                // Lancement de lecture activity
                launchActivity();
            }
        }
    }

    @UiThread
    protected void errorDownload(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage( getString(R.string.missing_config) )
                .setTitle( getString(R.string.error) );
        builder.setPositiveButton(getString(R.string.close) , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Closing the dialog ends the whole process, since the app cannot run without a
                // configuration.
                System.exit(0);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dial) {
                // Gives the close button focus as soon as the dialog appears.
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setFocusable(true);
                positive.requestFocus();
            }
        });
        dialog.show();
    }

    @UiThread
    protected void launchActivity(){
        final AppConfig config = AppConfig.getInstance(this);
        // Only the first tab decides which screen opens and which extras it gets.
        final MenuItem menu = config.getFirstOnglet();

        final String theme = config.properties.get("themeGeneral").toString();

        // On applique la locale
        String myLang = config.properties.get("lang").toString();
        Locale myLocale = new Locale(myLang);
        Configuration conf = new Configuration();
        conf.setLocale(myLocale);
        // The locale from the configuration overrides the device language for this process's
        // resources.
        getBaseContext().getResources().updateConfiguration(conf,getBaseContext().getResources().getDisplayMetrics());
        Locale.setDefault(myLocale);

        Intent intent = new Intent(this, Lecture_.class);
        // Themes 2 and 3 only apply to radio tabs; any other type or theme opens Lecture_.
        if( menu.getType().equals( "radio" )){
            switch (theme){
                case "2":
                    intent = new Intent(this, LectureTheme2_.class);
                    break;
                case "3":
                    intent = new Intent(this, LectureTheme3_.class);
                    break;
            }
        }
        for(Map.Entry<String, String> obj : menu.getConfig().entrySet()) {
            String key = obj.getKey();
            String value = obj.getValue();
            // The string "null" from the configuration is passed on as a real null extra.
            if( obj.equals(null) || "null".equals(obj.getValue()) ){
                value = null;
            }
            intent.putExtra(key, value);
        }

        startActivity(intent);
        // finish removes the splash screen so Back does not return to it.
        finish();
    }

    /**
     * When showError is true, a failed store shows the fatal dialog; otherwise the flow
     * continues with whatever config is cached.
     */
    @Background
    protected void telechargerApplication(boolean showError){
        SharedPreferences.Editor editor;
        String plistXml = Webservices.getPlist( idapplications, getApplicationContext() );

        // storePlist reports whether the downloaded XML could be saved as the current
        // configuration.
        boolean success = AppConfig.getInstance(this).storePlist( plistXml );

        if( !success && showError ){
            errorDownload();
        }else{

            // infos is null when checkStatus had no status answer: no server date to store then.
            if ( success && infos != null ){
                String date_derniere_maj_phone = infos.get("dateDerniereMaj");

                // Mémoriser la date de mise à jour du serveur dans les préférences
                editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
                editor.putString("date_derniere_maj_phone", date_derniere_maj_phone);
                editor.apply();
            }

            // After a failed silent update this still continues with the cached configuration,
            // which launchApplication checks.
            launchApplication();
        }
    }

    @UiThread
    protected void alerteAppDesactivee(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage( getString(R.string.str_app_disabled) )
                .setTitle( getString(R.string.app_disabled) );
        builder.setPositiveButton(getString(R.string.retry) , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Retrying asks the server again; checkStatus is dispatched to a background
                // thread.
                checkStatus();
            }
        });
        builder.show();
    }

    @UiThread
    protected void alertePremierLancement(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage( getString(R.string.need_connected) )
                .setTitle( getString(R.string.first_launch) );
        builder.setPositiveButton(getString(R.string.retry) , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Retrying restarts from the permission check, which reruns startApp and its
                // network test.
                init();
            }
        });
        builder.show();
    }

    @Background
    protected void checkStatus(){
        infos = Webservices.getStatus( idapplications, getApplicationContext() );
        // Vérification hotline si status désactivée l'application ne démarre pas.
        if( infos != null && infos.get("status").equals("desactivee")){
            alerteAppDesactivee();
        }else{
            if( infos != null ){
                String date_derniere_maj_serveur = infos.get("dateDerniereMaj");
                // The trailing "+00:00" is literal text in this pattern, so dates without it fail
                // to parse and stay null, and parsing uses the device time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+00:00");
                Date date_maj_ser = null;
                try {
                    date_maj_ser = sdf.parse(date_derniere_maj_serveur);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // With no stored date the default parses to an early 2001 date, so any later
                // server date triggers a download.
                String date_derniere_maj_phone = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("date_derniere_maj_phone", "2001-01-01T15:45:29+00:00");

                Date date_maj_tel = null;
                try {
                    date_maj_tel = sdf.parse(date_derniere_maj_phone);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // An unreadable server date skips the update check and uses the cached
                // configuration.
                if(date_maj_ser == null ){
                    launchApplication();
                }else{
                    // Récupérer date_derniere_maj_phone depuis les préférences et la comparer
                    // Si elle est plus vieille que la nouvelle récupérée depuis l'application
                    // Alors on retélécharge l'application depuis le serveur
                    // * is_first_launch : un échec du téléchargement affiche une erreur
                    boolean is_first_launch = date_maj_tel == null;
                    // For example, a server date of 2024-05-02 after a stored 2024-05-01 triggers
                    // a download, while equal dates launch directly.
                    if( date_maj_ser != null && ( (date_maj_tel == null) || date_maj_ser.after(date_maj_tel) ) ){
                        // date_maj_tel is null only when a stored value fails to parse, which
                        // makes a failed download fatal.
                        telechargerApplication( is_first_launch );
                    }else{
                        // Si pas de mise à jour,  on lance l'application
                        launchApplication();
                    }
                }

            }else{
                launchApplication();
            }
        }
    }

    public boolean isNetworkOnline() {
        boolean status=false;
        try{
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Only a fully connected active network counts; connecting or no network gives false.
            if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) status= true;
        }catch(Exception e){
            e.printStackTrace(); return false;
        }

        return status;
    }
}
