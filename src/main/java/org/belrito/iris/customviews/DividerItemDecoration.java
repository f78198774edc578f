/*
 * Reserves space under qualifying rows in getItemOffsets and paints the divider drawable into that
 * space in onDraw. Both ask hasDivider, so the gap and the painted line cover the same rows, and
 * both size it with dividerHeight. When the drawable could not be loaded, no row gets a gap or a
 * line.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.belrito.iris.adapters.IItemDivider;

/**
 * Draws a drawable as the divider below each row of a vertical RecyclerView, except the last.
 * With an IItemDivider, only rows for which it answers true get one.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final IItemDivider itemDivider;

    public DividerItemDecoration(Context context, int drawableRes) {
        this(context, drawableRes, null);
    }

    public DividerItemDecoration(Context context, int drawableRes, IItemDivider itemDivider) {
        this.divider = ContextCompat.getDrawable(context, drawableRes);
        this.itemDivider = itemDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasDivider(view, parent)) {
            outRect.set(0, 0, 0, dividerHeight());
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        // Dividers span the list's width inside its horizontal padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding the translation makes the divider follow a row while it is animated.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + dividerHeight());
            divider.draw(canvas);
        }
    }

    private boolean hasDivider(View view, RecyclerView parent) {
        if (divider == null || parent.getAdapter() == null) {
            return false;
        }
        int position = parent.getChildAdapterPosition(view);
        // Rows being removed have no adapter position, and the last row gets no divider: with 5
        // items, only positions 0 to 3 get one.
        if (position == RecyclerView.NO_POSITION || position >= parent.getAdapter().getItemCount() - 1) {
            return false;
        }
        // The callback is consulted only for rows that passed the checks above.
        return itemDivider == null || itemDivider.isItemDividerRequired(view, position);
    }

    /**
     * Shared by the offset and the drawn bounds, so the painted line fills exactly the reserved
     * gap.
     */
    private int dividerHeight() {
        // A shape without a size reports -1; it is drawn one pixel high.
        return Math.max(divider.getIntrinsicHeight(), 1);
    }
}
