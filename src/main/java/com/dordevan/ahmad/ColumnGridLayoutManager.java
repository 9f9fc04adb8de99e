package com.dordevan.ahmad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid that adjusts its span count to the RecyclerView's width once it is known.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The count given to the constructor or to setSpanCount, kept as the proposed count for
     * recomputation; computed counts are set past it.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> spanCountSource = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int proposedSpanCount) {
        // if no view from which to poll width, then just return initial value
        RecyclerView recyclerView = spanCountSource.get();
        if (recyclerView == null) {
            return proposedSpanCount;
        }
        // Width is 0 before layout, so the listener recomputes once after the first layout pass.
        if (recyclerView.getWidth() == 0) {
            // we don't know the width until the view is laid out - do it then
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return proposedSpanCount;
        }
        Context context = recyclerView.getContext();
        int computedSpanCount;
        if (ScreenUtils.useAdaptiveColumns(context)) {
            int containerWidth = recyclerView.getWidth();
            int maxWidth = ScreenUtils.getMaxWidth(context);
            // proposedSpanCount must be positive or this divides by zero. With maxWidth 1200 and
            // proposed 3, the target is 400; a 2000-wide container tries 3 (666), 4 (500), 5
            // (400), 6 (333), stops, and keeps 5.
            int targetColumnWidth = maxWidth / proposedSpanCount;
            computedSpanCount = proposedSpanCount;
            int bestWidthDelta = Integer.MAX_VALUE;
            int lastWidthDelta = bestWidthDelta;
            // try up to 9 span counts, stopping once the column width moves away from the target
            for (int i = 0; i < 9; ++i) {
                int spanCount = proposedSpanCount + i;
                int width = containerWidth / spanCount;
                int widthDelta = Math.abs(width - targetColumnWidth);
                if (widthDelta < bestWidthDelta) {
                    bestWidthDelta = widthDelta;
                    computedSpanCount = spanCount;
                } else if (widthDelta > lastWidthDelta) {
                    break;
                }
                lastWidthDelta = widthDelta;
            }
        } else {
            computedSpanCount = proposedSpanCount;
        }
        return computedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        spanCountSource = new WeakReference<>(view);
        // Starts from the proposed count, so attaching again gives the same result.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so computeSpanCount returns the proposed count while detached.
        spanCountSource = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from JELLY_BEAN on. The listener is removed
            // first so it runs once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Uses the view's current layout manager, not necessarily this instance.
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            int computedSpanCount = computeSpanCount(spanCount);
            if (layoutManager == ColumnGridLayoutManager.this) {
                ColumnGridLayoutManager.super.setSpanCount(computedSpanCount);
            } else {
                layoutManager.setSpanCount(computedSpanCount);
            }
        }
    }
}
