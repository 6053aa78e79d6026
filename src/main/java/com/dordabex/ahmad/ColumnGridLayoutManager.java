package com.dordabex.ahmad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** An adapted GridLayoutManager that automatically sets the number of columns
 *  based on the size of the RecyclerView and a specified number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * This is set through the overridden setSpanCount while the GridLayoutManager constructor
     * runs. Giving it an initializer would reset it to that value after the constructor.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /** Call super.setSpanCount() and remember the span count. */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /** Compute the best number of columns to display. */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // Width 0 means the view has not been laid out yet. The count is recomputed once layout
        // completes. Each such call adds another listener.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            SpanUpdateListener listener = new SpanUpdateListener(recyclerView);
            observer.addOnGlobalLayoutListener(listener);
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isWideLayout(context)) {
            /* Compute the best number of columns for the view. */
            int windowWidth = recyclerView.getWidth();
            // spanCount must be positive. The loop tries counts from spanCount up to spanCount+8
            // and stops once the difference grows. For example, with a layout width of 1200 and
            // spanCount 3, the target is 400. At a view width of 1700: 3 gives a difference of
            // 166, 4 gives 25, and 5 gives 60, so the loop stops and the result is 4.
            int desiredColumnWidth = ScreenUtils.getLayoutWidth(context) / spanCount;
            int colCount = spanCount;
            int bestDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;

            /* Try improving the layout. */
            for (int newSpanCount = spanCount; newSpanCount < spanCount + 9; ++newSpanCount) {
                int columnWidth = windowWidth / newSpanCount;
                int newDifference = Math.abs(columnWidth - desiredColumnWidth);
                if (newDifference < bestDifference) {
                    bestDifference = newDifference;
                    colCount = newSpanCount;
                } else if (newDifference > previousDifference) {
                    break; /* The difference is growing again. */
                }
                previousDifference = newDifference;
            }
            return colCount;
        } else {
            /* Keep the requested number of columns. */
            return spanCount;
        }
    }

    /** Determine the correct number of columns when the RecyclerView is attached to the window. */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<RecyclerView>(view);
        // The search starts from the requested count, which super.setSpanCount leaves unchanged.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    /** Remove the weak reference to the RecyclerView when the view is detached. */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After detaching, pending computations return the passed count unchanged.
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it fires only once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
