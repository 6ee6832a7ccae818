/*
 * Drives the app from its launcher to the screen it opens under Robolectric with native graphics,
 * then reports what that screen shows. AppHost.prepare must run before AppHost.launch. The test
 * then polls until a now-playing title has text, walks the visible view tree printing each
 * non-empty text, and draws the decor view into an ARGB bitmap. That bitmap is written as a PNG
 * under target, named after the backend.config property, or theme1 when it is unset.
 */
package com.zenrano.comdataradio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app from its launcher against the back-end stand-in
 * (-Dbackend.config=theme1|theme2|theme3), lets it reach the screen the config opens, prints what
 * that screen shows and saves a screenshot to target/start-<config>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.prepare();
        Activity screen = AppHost.launch();
        View root = screen.getWindow().getDecorView();
        // Printing or drawing before this wait would catch the title fields still empty.
        AppHost.waitFor(() -> nowPlaying(root));
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(root);
        // The bitmap takes the decor view's laid-out size, so the screenshot covers the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + System.getProperty("backend.config", "theme1") + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** True once the player shows a title from the now-playing API. */
    private static boolean nowPlaying(View root) {
        // The title sits under one id or the other depending on which player layout the config
        // opens; either one holding text is enough.
        for (int id : new int[] {R.id.titre, R.id.currentTitle}) {
            View v = root.findViewById(id);
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree, so texts inside a GONE or INVISIBLE
        // parent are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views with no id are labelled "text"; the others get their resource entry name, for
            // example titre.
            String name = view.getId() == View.NO_ID ? "text" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + name + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
