/*
 * Stand-in for the flag view of the flag images library (com.haipq.android.flagkit), which no
 * package registry serves. It has only what MainActivity calls: setCountryCode shows a placeholder
 * flag, the country code in white on a rectangle whose colour follows the code, and ImageView's
 * setColorFilter dims it.
 */
package com.haipq.android.flagkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class FlagImageView extends ImageView {

    public FlagImageView(Context context) {
        super(context);
    }

    public void setCountryCode(final String countryCode) {
        // The real library shows the country's flag image here. This stub paints instead, and
        // masking the sign bit keeps the hue within 0 to 359.
        final int color = Color.HSVToColor(new float[]{(countryCode.hashCode() & 0x7fffffff) % 360, 0.7f, 0.6f});
        setImageDrawable(new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private int alpha = 255;

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                paint.setColor(color);
                paint.setAlpha(alpha);
                canvas.drawRect(bounds, paint);
                paint.setColor(Color.WHITE);
                paint.setAlpha(alpha);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(bounds.height() * 0.6f);
                canvas.drawText(countryCode, bounds.exactCenterX(), bounds.exactCenterY() + bounds.height() * 0.2f, paint);
            }

            @Override
            public void setAlpha(int alpha) {
                this.alpha = alpha;
                invalidateSelf();
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
                invalidateSelf();
            }

            @Override
            public int getOpacity() {
                return PixelFormat.OPAQUE;
            }

            @Override
            public int getIntrinsicWidth() {
                return 50;
            }

            @Override
            public int getIntrinsicHeight() {
                return 30;
            }
        });
    }
}
