package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Color;

/**
 * Makes the letter avatars shown in place of a contact photo. The circle colour is picked from a
 * fixed palette by the letters, so the same initials always get the same colour.
 */
public class DrawableGenerator {

    private static final int[] PALETTE = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6, 0xFF4FC3F7,
            0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFFB74D, 0xFFFF8A65, 0xFFA1887F, 0xFF90A4AE
    };

    private final float density;

    public DrawableGenerator(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * @param fontSize    the letters' text size in pixels (the avatar itself fills its view)
     * @param text        the letters, e.g. "JD"
     * @param borderColor the ring colour; 0 (transparent) draws no visible ring
     * @param borderWidth the ring width in dp
     */
    public TextDrawable getRoundWithBorder(int fontSize, String text, int borderColor, int borderWidth) {
        return new TextDrawable(text, colorFor(text), Color.WHITE, fontSize, borderColor,
                Math.round(borderWidth * density));
    }

    private static int colorFor(String text) {
        if (text == null) {
            return PALETTE[0];
        }
        int hash = text.toUpperCase().hashCode();
        return PALETTE[(hash & 0x7fffffff) % PALETTE.length];
    }
}
