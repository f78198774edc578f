package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A panel that slides in from one edge of its parent and back out again. Closed, it sits just
 * past its edge, invisible; open, it sits where its layout put it. It starts closed.
 */
public class SlidingLayer extends FrameLayout {

    /**
     * Edges for setStickTo: the layer slides out through the edge it sticks to.
     */
    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;
    public static final int STICK_TO_TOP = -4;
    public static final int STICK_TO_BOTTOM = -5;

    private static final int ANIMATION_DURATION_MS = 300;

    private int stickTo = STICK_TO_BOTTOM;
    private boolean opened;

    /**
     * Callbacks around a slide: onOpen/onClose when it starts, onOpened/onClosed when it ends.
     */
    public interface OnInteractListener {
        void onOpen();

        void onClose();

        void onOpened();

        void onClosed();
    }

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Touches on the open layer stay on it instead of reaching the views underneath.
        setClickable(true);
        setVisibility(INVISIBLE);
    }

    /**
     * Sets the edge the layer slides through: one of the STICK_TO_ constants; any other value
     * means the bottom edge.
     */
    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
        if (!opened) {
            moveToClosedPosition();
        }
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnim) {
        if (opened) {
            return;
        }
        opened = true;
        setVisibility(VISIBLE);
        slideTo(0, 0, smoothAnim);
    }

    public void closeLayer(boolean smoothAnim) {
        if (!opened) {
            return;
        }
        opened = false;
        slideTo(closedX(), closedY(), smoothAnim);
    }

    private void slideTo(float x, float y, boolean smoothAnim) {
        animate().cancel();
        if (smoothAnim) {
            animate().translationX(x).translationY(y).setDuration(ANIMATION_DURATION_MS)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            hideIfClosed();
                        }
                    }).start();
        } else {
            setTranslationX(x);
            setTranslationY(y);
            hideIfClosed();
        }
    }

    private void hideIfClosed() {
        if (!opened) {
            setVisibility(INVISIBLE);
        }
    }

    private void moveToClosedPosition() {
        animate().cancel();
        setTranslationX(closedX());
        setTranslationY(closedY());
        hideIfClosed();
    }

    private float closedX() {
        if (stickTo == STICK_TO_RIGHT) {
            return getWidth();
        } else if (stickTo == STICK_TO_LEFT) {
            return -getWidth();
        }
        return 0;
    }

    private float closedY() {
        if (stickTo == STICK_TO_TOP) {
            return -getHeight();
        } else if (stickTo == STICK_TO_RIGHT || stickTo == STICK_TO_LEFT) {
            return 0;
        }
        return getHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The closed position depends on the size, which is known only after layout.
        if (!opened) {
            moveToClosedPosition();
        }
    }
}
