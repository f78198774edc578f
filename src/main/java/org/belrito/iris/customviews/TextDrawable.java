package org.belrito.iris.customviews;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A round letter avatar: a filled circle with an optional ring and the text centred on it. It has
 * no intrinsic size: the circle fills the bounds it is given (an ImageView's size, or a bitmap's
 * when drawn into one).
 */
public class TextDrawable extends Drawable {

    private final String text;
    private final int fontSize;
    private final int borderWidth;
    private final Paint fillPaint;
    private final Paint textPaint;
    private final Paint borderPaint;

    /**
     * @param text        the letters to show, upper-cased; null shows an empty circle
     * @param fillColor   the circle colour
     * @param textColor   the letters colour
     * @param fontSize    the letters' text size in pixels; 0 sizes them to the circle
     * @param borderColor the ring colour; a transparent colour draws no ring
     * @param borderWidth the ring width in pixels, drawn inside the bounds
     */
    public TextDrawable(String text, int fillColor, int textColor, int fontSize, int borderColor, int borderWidth) {
        this.text = text == null ? "" : text.toUpperCase();
        this.fontSize = fontSize;
        this.borderWidth = borderWidth;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.drawCircle(cx, cy, radius, fillPaint);
        // The ring is stroked on its centre line, so it is drawn half its width inside the edge.
        if (borderWidth > 0 && borderPaint.getAlpha() != 0) {
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
        if (text.length() > 0) {
            // The letters are centred on the circle's middle and never taller than its radius;
            // without a font size they take 40% of the diameter.
            textPaint.setTextSize(fontSize > 0 ? Math.min(fontSize, radius) : radius * 0.8f);
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, cx, baseline, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
