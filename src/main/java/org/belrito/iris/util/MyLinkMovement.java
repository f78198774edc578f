/*
 * Handles touches on a TextView's links. A gesture detector flags long presses, and on finger-up
 * the touch point is mapped to a text offset to find a clickable span. With an activity set, tel:
 * links start a call through DialManager, while other URL links open and toggle mainView's
 * visibility. Taps that miss every link are forwarded as a click to optionalView. longPress is
 * shared between the listener and onTouchEvent and is reset on each down and release, so a long
 * press suppresses the click on release.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.manager.DialManager;

public class MyLinkMovement extends LinkMovementMethod {

    /**
     * Set by onLongPress and cleared on down and after each release, so it only reflects the
     * current gesture.
     */
    private boolean longPress;
    /**
     * When null, a tapped span's own onClick runs, and the tel: and visibility handling is
     * skipped.
     */
    private Activity activity;
    private View optionalView;
    private View mainView;

    private GestureDetectorCompat mGestureDetectorCompat;
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            longPress = false;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float
                distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            longPress = true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    public MyLinkMovement(Activity activity, View optionalView, View mainView) {
        this.activity = activity;
        this.optionalView = optionalView;
        this.mainView = mainView;
        this.mGestureDetectorCompat = new GestureDetectorCompat(activity, mGestureListener);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {

        // The detector is fed first so that a long press during the hold has already set longPress
        // before the release is handled.
        mGestureDetectorCompat.onTouchEvent(event);

        int action = event.getAction();
        ClickableSpan[] link;

        try {
            // Consuming the down keeps the widget receiving the rest of the gesture. The
            // superclass is not called, so no link gets selected on press.
            if (action == MotionEvent.ACTION_DOWN) {
                longPress = false;
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                // Maps the touch from view to layout coordinates by subtracting padding and adding
                // scroll: y 120 with top padding 20 and scrollY 300 gives layout y 400, then a
                // line and a character offset.
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                link = buffer.getSpans(off, off, ClickableSpan.class);
                if (link != null && link.length > 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        if (!longPress) {
                            longPress = false;
                            if (activity == null) {
                                link[0].onClick(widget);
                            } else {
                                // With an activity set, only URLSpan links are acted on. Other
                                // ClickableSpan types fall through to the false return below
                                // without being clicked.
                                if (link[0] instanceof URLSpan) {
                                    String url = ((URLSpan) link[0]).getURL();
                                    if (url != null) {
                                        // "tel:5551234" is reduced to "5551234" before dialing.
                                        if (url.startsWith("tel:")) {
                                            url = url.substring("tel:".length());
                                            startCall(url);
                                        } else {
                                            link[0].onClick(widget);
                                            // Each non-tel link tap flips mainView between VISIBLE
                                            // and GONE.
                                            if (mainView.getVisibility() != View.VISIBLE) {
                                                mainView.setVisibility(View.VISIBLE);
                                            } else {
                                                mainView.setVisibility(View.GONE);
                                            }
                                        }
                                        return true;
                                    } else {
                                        // A URLSpan without a URL hands the event to
                                        // optionalView's own touch handling.
                                        return optionalView.onTouchEvent(event);
                                    }
                                }
                            }
                        } else {
                            // Releasing after a long press is not consumed, and no link action
                            // runs.
                            longPress = false;
                            return false;

                        }
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    longPress = false;
                    return false;
                } else {
                    // Off a link, a long press release is ignored. A short tap clears any
                    // selection and returns whether optionalView had a click listener to run.
                    if (longPress) {
                        longPress = false;
                        return false;
                    }
                    longPress = false;
                    Selection.removeSelection(buffer);
                    return optionalView.callOnClick();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Move, cancel and other actions reach LinkMovementMethod unchanged.
        return super.onTouchEvent(widget, buffer, event);

    }

    /**
     * Records the call with a null contact, then opens the dialer with the bare number.
     */
    private void startCall(String number) {
        Analytics.getInstance().callContactNumber(null);
        DialManager.getInstance().launchDialer(activity, number);
    }
}
