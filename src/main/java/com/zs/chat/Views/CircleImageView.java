/*
 * Draws the view's normal image content clipped to a circle. Each frame the parent ImageView draws
 * into a private bitmap the size of the view. A BitmapShader over that bitmap then paints a filled
 * circle onto the real canvas. The bitmap, its canvas and the shader are kept between frames and
 * rebuilt only when the view's size changes.
 */
package com.zs.chat.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image is drawn as a circle: the image is drawn as usual into a bitmap,
 * which then fills a circle through a BitmapShader.
 */
public class CircleImageView extends ImageView {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Offscreen copy of the view; the shader set on paint reads from it, so both must always refer
     * to the same bitmap.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Nothing to draw, and a zero size would make createBitmap throw.
        if (getDrawable() == null || width == 0 || height == 0) {
            return;
        }
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        // The reused bitmap still holds the previous frame, so it is cleared to fully transparent
        // before the parent draws again.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        super.onDraw(bitmapCanvas);
        // Centred circle with radius half the shorter side: a 200x120 view gives centre (100, 60)
        // and radius 60; corners outside it stay unpainted.
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
    }
}
