/*
 * A grid layout manager whose layout pass catches IndexOutOfBoundsException from the base class
 * and logs its message under the WrapContentGrid tag instead of letting it propagate.
 */
package com.elravan.gallerylock.tool.layoutmanager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * A GridLayoutManager that logs, instead of crashing on, the inconsistency RecyclerView reports
 * when its list changes while it lays out.
 */
public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("WrapContentGrid", "onLayoutChildren " + e.getMessage());
        }
    }
}
