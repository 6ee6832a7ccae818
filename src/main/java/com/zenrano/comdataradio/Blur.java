/*
 * Returns a blurred copy of a bitmap using RenderScript's built-in blur, leaving the source bitmap
 * unchanged.
 */
package com.zenrano.comdataradio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class Blur {
	private static final String TAG = "Blur";

	@SuppressLint("NewApi")
	public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {

		// The blur result is written into this mutable copy; the caller's bitmap is only read.
		Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);

		// Blur the source into the mutable copy with RenderScript
		final RenderScript rs = RenderScript.create(context);
		final Allocation input = Allocation.createFromBitmap(rs, sentBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
		final Allocation output = Allocation.createTyped(rs, input.getType());
		// U8_4 means four 8-bit channels per pixel, as in ARGB_8888 bitmaps; ScriptIntrinsicBlur
		// accepts radii above 0 and up to 25.
		final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		script.setRadius(radius);
		script.setInput(input);
		script.forEach(output);
		output.copyTo(bitmap);
		// Every RenderScript object is released on each call, so nothing is kept between blurs.
		input.destroy();
		output.destroy();
		script.destroy();
		rs.destroy();

		return bitmap;
	}
}
