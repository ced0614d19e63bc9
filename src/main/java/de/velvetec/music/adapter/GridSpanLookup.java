/*
 * Sizes grid spans so that position 0 takes the manager's full span count, read again on every
 * call, and every other position takes a single span.
 */
package de.velvetec.music.adapter;

import android.support.v7.widget.GridLayoutManager;

public final class GridSpanLookup extends GridLayoutManager.SpanSizeLookup {
    final GridLayoutManager manager;

    GridSpanLookup(GridLayoutManager gridLayoutManager) {
        this.manager = gridLayoutManager;
    }

    // The first item spans the whole grid
    @Override
    public int getSpanSize(int position) {
        return (position == 0) ? manager.getSpanCount() : 1;
    }

}
