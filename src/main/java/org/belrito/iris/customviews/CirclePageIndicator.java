/*
 * Draws a row of page dots whose size and fill position follow a ViewPager. setViewPager registers
 * this view as the pager's page change listener and reads the pager's current item. The pager's
 * scroll and selection callbacks then store the page and scroll fraction in currentPage and
 * pageOffset and trigger a redraw, and each callback is also passed on to the listener set with
 * setOnPageChangeListener. onMeasure and onDraw both read the page count from the pager's adapter,
 * so a change in the number of pages needs notifyDataSetChanged to re-measure.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager: the dot of the page in view is filled, the others are rings of
 * the same colour. The filled dot follows the pager while it scrolls.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Index of the page the filled dot starts from; during a scroll it is the first of the two
     * pages on screen.
     */
    private int currentPage;
    /**
     * Fraction from 0 to 1 of the way from currentPage to the next page; it is 0 whenever a page
     * is settled or set directly.
     */
    private float pageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        // With density 2 the radius is 6px and the ring stroke below is 2px.
        radius = 3 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.WHITE);
    }

    /**
     * Sets the colour of the dots; the current page's dot is filled with it.
     */
    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        strokePaint.setColor(fillColor);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Passing the same pager again returns early, so this view is never registered twice as
        // its listener.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // Detaching from the old pager keeps its scrolls from moving this view's dot.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            currentPage = viewPager.getCurrentItem();
        }
        pageOffset = 0;
        // The page count, and so the width, may differ with the new pager.
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        // Recorded even without a pager, though a later setViewPager replaces it with the pager's
        // own current item.
        currentPage = item;
        pageOffset = 0;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        pageOffset = 0;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            // Without a pager or adapter there are no dots: onMeasure then reserves only padding
            // and stroke, and onDraw draws nothing.
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        float stroke = strokePaint.getStrokeWidth();
        // Dots are one diameter apart: n dots take (3n - 1) radii.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + (count > 0 ? (3 * count - 1) * radius : 0) + stroke);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + stroke);
        // resolveSize keeps the wanted size within the limits the parent's measure specs set.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float step = 3 * radius;
        float contentWidth = (3 * count - 1) * radius;
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Centres the row in the padded width, and left is the first dot's centre. Example: radius
        // 6 and 4 pages give contentWidth 66, so in an inner width of 100 the first centre sits 17
        // + 6 = 23px past the left padding, and centres are 18px apart.
        float left = getPaddingLeft() + (innerWidth - contentWidth) / 2f + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // The ring radius is shrunk by half the stroke so the stroked ring stays within the
            // dot's radius.
            canvas.drawCircle(left + i * step, cy, radius - strokePaint.getStrokeWidth() / 2f, strokePaint);
        }
        // The filled dot slides between centres: page 1 with offset 0.5 puts it at left + 27,
        // halfway between the second and third dots. The min keeps it on the last dot if the page
        // index exceeds the count.
        float cx = left + (Math.min(currentPage, count - 1) + pageOffset) * step;
        canvas.drawCircle(cx, cy, radius, fillPaint);
    }
}
