// Stand-in for the Facebook share SDK's ShareDialog (not the real SDK): it shows what would be
// shared in a plain dialog, titled with the content title, listing the link, the description and
// the image, when there is one.
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void show(ShareLinkContent content) {
        new AlertDialog.Builder(activity)
                .setTitle(content.getContentTitle())
                .setMessage(content.getContentUrl() + "\n\n" + content.getContentDescription()
                        + (content.getImageUrl() == null ? "" : "\n\n" + content.getImageUrl()))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
