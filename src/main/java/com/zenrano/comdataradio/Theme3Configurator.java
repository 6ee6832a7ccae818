/*
 * Styles the theme-3 player screen by colouring the background, header, bottom bar and play button
 * with colours and fonts from the caller. configureBackground chooses between a two-colour
 * diagonal split, a vertical gradient or a flat colour. For the split it adds two CanvasView
 * children, which draw their triangles again from the parent's current size each time they are
 * drawn. Fonts are loaded from the assets folder on each call.
 */
package com.zenrano.comdataradio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class Theme3Configurator {
    Context ctx;

    public Theme3Configurator(Context ctx){
        this.ctx = ctx;
    }

    /**
     * Any type other than "bicolor" or "gradient" gives a flat color1 background.
     */
    protected void configureBackground(ConstraintLayout background, int color1, int color2, String type){
        if (type.equals("bicolor")) {
            Path path = new Path();

            path.moveTo(0,0); // Used for first point
            path.moveTo((float) (background.getHeight()*0.59), 0);
            path.moveTo((float) (background.getHeight()*0.248), background.getWidth());
            path.lineTo(0, background.getWidth());
            path.lineTo(0,0);
            path.close();

            Paint paint = new Paint();
            paint.setARGB( 255, 153, 29, 29);

            paint.setStyle(Paint.Style.FILL);

            Canvas canvas = new Canvas();
            canvas.drawPath( path, paint);

            // The top view fills the area above the diagonal with color1, and the bottom view
            // fills the area below it with color2; both stack over the layout's other children.
            background.addView(new CanvasView(ctx, color1, true, background));
            background.addView(new CanvasView(ctx, color2, false, background));

        }else if(type.equals("gradient")){
            // This drawable is replaced a few lines below by the PaintDrawable, which is what
            // stays as the background.
            int colors[] = new int[] {color1, color1, color2, color2};
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            background.setBackground(bg);

            ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    LinearGradient lineargradient = new LinearGradient(0, 0, 0, height,
                            new int[] {color1,
                                    color1,
                                    color2,
                                    color2},
                            new float[] {0, 0.15f, 0.85f, 1},
                            Shader.TileMode.REPEAT);
                    return lineargradient;
                }
            };

            PaintDrawable paint = new PaintDrawable();
            paint.setShape(new RectShape());
            paint.setShaderFactory(shaderFactory);
            background.setBackground(paint);
        }else{
            background.setBackgroundColor(color1);
        }
    }

    protected void configureHeader(ConstraintLayout header, ImageButton b1, ImageButton b2, TextView t, int buttonColor, int backgroundColor){
        header.setBackgroundColor(backgroundColor);

        b1.setColorFilter(buttonColor);
        b2.setColorFilter(buttonColor);
        t.setTextColor(buttonColor);
    }

    protected void configureBottom(ImageButton b1, ImageButton b2, ImageButton b3, ImageView iv, SeekBar sb, int buttonTextColor, int backgroundColor, Button tItalic, Button tFontAwesome){
        b1.setColorFilter(buttonTextColor);
        b2.setColorFilter(buttonTextColor);
        b3.setColorFilter(buttonTextColor);
        iv.setColorFilter(buttonTextColor);

        // The SeekBar's progress drawable must be a LayerDrawable whose R.id.progress layer is a
        // ClipDrawable, or the casts fail.
        LayerDrawable layerDrawable = (LayerDrawable) sb.getProgressDrawable();
        ClipDrawable progress = (ClipDrawable) layerDrawable.findDrawableByLayerId(R.id.progress);
        // LIGHTEN keeps the lighter of each channel, while MULTIPLY on the thumb darkens it
        // towards backgroundColor.
        progress.setColorFilter(backgroundColor, PorterDuff.Mode.LIGHTEN);
        sb.getThumb().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY );

        Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fonts/analogue.ttf");
        tItalic.setTypeface(font);

        Typeface font2 = Typeface.createFromAsset(ctx.getAssets(), "fonts/fontawesome-webfont.ttf");
        tFontAwesome.setTypeface(font2);
    }

    protected void configurePlayer(Button playerButton, String type, int buttonColor, TextView text1, TextView text2, int textColor1, int textColor2){
    	Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fonts/fontawesome-webfont.ttf");
    	playerButton.setTypeface(font);
        playerButton.setTextColor(buttonColor);
        // The play button is made visible only once it has its icon font and colour.
        playerButton.setVisibility(View.VISIBLE);

        text1.setTextColor(textColor1);
        text2.setTextColor(textColor2);
    }

    /**
     * A full-size view that fills one side of the diagonal split with a single colour; top chooses
     * the side.
     */
    public class CanvasView extends View {

        Paint paint;
        Path path;

        int color = 0;
        ConstraintLayout background;
        boolean top;

        public CanvasView(Context context, int color, boolean top, ConstraintLayout background) {
            super(context);

            this.color = color;
            this.top = top;
            this.background = background;

            path = new Path();
            paint = new Paint();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Each redraw starts a new path from the background's current size.
            path.reset();
            if(top) {
                path.moveTo(0, 0); // Used for first point
                // The diagonal runs from 57% of the height on the left to 24.8% on the right. With
                // a 1080×1920 parent, it goes from (0, 1094.4) to (1080, 476.16).
                path.lineTo(0, (float) (background.getHeight()*0.57));
                path.lineTo(background.getWidth(), (float) (background.getHeight()*0.248));
                path.lineTo(background.getWidth(),0);
                path.lineTo(0, 0);
                path.close();
            }else{
                path.moveTo(0,background.getHeight()); // Used for first point
                path.lineTo(0, (float) (background.getHeight()*0.57));
                path.lineTo(background.getWidth(), (float) (background.getHeight()*0.248));
                path.lineTo(background.getWidth(),background.getHeight());
                path.moveTo(0, background.getHeight());
                path.close();
            }

            paint.setColor(color);

            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
        }

    }
}
