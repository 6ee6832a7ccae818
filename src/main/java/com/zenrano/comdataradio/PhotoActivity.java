/*
 * Loads the image at imagelink into the full-screen ImageView through UrlImageViewHelper once the
 * views are bound; unlike the tab screens, it has no header.
 */
package com.zenrano.comdataradio;

import android.app.Activity;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the live-feed photo at the "imagelink" extra full screen; Back closes it.
 */
@Fullscreen
@EActivity(R.layout.activity_photo)
public class PhotoActivity extends Activity {

    @Extra
    protected String imagelink;

    @ViewById
    protected ImageView photo;

    @AfterViews
    protected void init() {
        UrlImageViewHelper.setUrlDrawable(photo, imagelink);
    }
}
