package com.zenrano.comdataradio.autov2.ui;

import android.support.v4.media.MediaBrowserCompat;

/**
 * A screen that holds the media browser connected to the music service.
 */
public interface MediaBrowserProvider {

    MediaBrowserCompat getMediaBrowser();
}
