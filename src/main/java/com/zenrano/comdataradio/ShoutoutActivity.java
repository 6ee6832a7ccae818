package com.zenrano.comdataradio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;

import androidx.core.app.ActivityCompat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * Voice dedication: a message recorded from the microphone (record, then stop), sent to the back
 * end as the written dedication is. Sending with nothing recorded is refused.
 */
@EActivity(R.layout.activity_shoutout)
public class ShoutoutActivity extends DedicacesActivity {

    private MediaRecorder recorder;

    /** The last recording once stopped; null until then. */
    private File enregistrement;

    /**
     * Starts recording into the cache, once the microphone is allowed; a second tap while
     * recording does nothing.
     */
    @Click
    protected void enregistrer() {
        if (recorder != null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }
        enregistrement = null;
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(new File(getCacheDir(), "dedicace.3gp").getPath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            recorder.release();
            recorder = null;
        }
    }

    @Click
    protected void arreter() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            enregistrement = new File(getCacheDir(), "dedicace.3gp");
        }
    }

    @Override
    protected void envoyer() {
        if (enregistrement == null || enregistrement.length() == 0) {
            showToast(getString(R.string.error), getString(R.string.shoutout_vide));
            return;
        }
        try {
            byte[] son = new byte[(int) enregistrement.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(enregistrement));
            in.readFully(son);
            in.close();
            new postDedicace("audio", "audio/3gpp", son).execute();
        } catch (IOException e) {
            showToast(getString(R.string.error), getString(R.string.try_later));
        }
    }
}
