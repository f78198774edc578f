/*
 * Stand-in for the cwac-merge library (not served by any registry): one list adapter made of
 * several adapters and single views, in the order they were added. A piece that is set inactive
 * is left out of the list.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins adapters and single views into one list in the order they were added. A merged position is
 * found by walking the pieces and subtracting each active piece's count. For example, with an
 * adapter of 3, then a view, then an adapter of 2, position 4 is local position 0 of the last
 * adapter.
 */
public class MergeAdapter extends BaseAdapter {

    private static class Piece {
        final ListAdapter adapter;
        final View view;
        boolean active = true;

        Piece(ListAdapter adapter, View view) {
            this.adapter = adapter;
            this.view = view;
        }

        int count() {
            return !active ? 0 : adapter != null ? adapter.getCount() : 1;
        }
    }

    private final List<Piece> pieces = new ArrayList<Piece>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        pieces.add(new Piece(adapter, null));
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    public void addView(View view) {
        pieces.add(new Piece(null, view));
        notifyDataSetChanged();
    }

    public void setActive(View view, boolean active) {
        for (Piece piece : pieces) {
            if (piece.view == view) {
                piece.active = active;
            }
        }
        notifyDataSetChanged();
    }

    /** The piece that holds the position, with the position made local to it in offset[0]. */
    private Piece pieceAt(int position, int[] offset) {
        for (Piece piece : pieces) {
            int count = piece.count();
            if (position < count) {
                offset[0] = position;
                return piece;
            }
            position -= count;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Piece piece : pieces) {
            total += piece.count();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        int[] local = new int[1];
        Piece piece = pieceAt(position, local);
        return piece == null ? null : piece.adapter != null ? piece.adapter.getItem(local[0]) : piece.view;
    }

    @Override
    public long getItemId(int position) {
        // This stub returns the merged position, whereas cwac-merge returns the item id of the
        // adapter that owns the position.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int types = 1;
        for (Piece piece : pieces) {
            if (piece.adapter != null) {
                types += piece.adapter.getViewTypeCount();
            }
        }
        return types;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (Piece piece : pieces) {
            int count = piece.count();
            if (position < count) {
                return piece.adapter == null ? AdapterView.ITEM_VIEW_TYPE_IGNORE
                        : typeOffset + piece.adapter.getItemViewType(position);
            }
            position -= count;
            if (piece.adapter != null) {
                typeOffset += piece.adapter.getViewTypeCount();
            }
        }
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] local = new int[1];
        Piece piece = pieceAt(position, local);
        return piece != null && piece.adapter != null && piece.adapter.isEnabled(local[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] local = new int[1];
        Piece piece = pieceAt(position, local);
        return piece.adapter != null ? piece.adapter.getView(local[0], convertView, parent) : piece.view;
    }
}
