package com.velnefen.songs.zahrahits;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adapts its span count to the width of the attached
 * RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the value last passed to this class's setSpanCount and is the starting count for
     * computeSpanCount. The computed count is set past it, so it never becomes the start.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView == null){
            return spanCount;
        }

        // If the width is not known yet wait until it is initialized.
        if (recyclerView.getWidth() == 0){

            // Register the listener
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new
                                                                                 SpanCountLayoutListener(recyclerView));

            // Each call made before the view has a width registers another listener.
            return spanCount;
        }

        final Context context = recyclerView.getContext();

        // Calculate span count based on item width.
        if (DeviceUtils.isAdaptiveGrid(context)) {

            final int minSpanSpace = recyclerView.getWidth();
            int minDiff = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            // For example, a reference width of 1080 and spanCount 2 give a target item width of
            // 540. On a 1600 px view, 2 columns give 800 (diff 260) and 3 give 533 (diff 7). 4
            // give 400 (diff 140), and since the difference is growing again the search stops and
            // returns 3.
            final int maxItemWidth = DeviceUtils.getReferenceWidth(context) / spanCount;
            // Only spanCount to spanCount + 8 are tried. The result is never below the count
            // passed in, and the field keeps the count passed in, not the result, for the next call.
            final int iterations = 9;
            int previousDiff = Integer.MAX_VALUE;

            for (int i = 0; i < iterations; i++) {

                int testSpanCount = spanCount + i;
                int testMaxWidth = minSpanSpace / testSpanCount;
                int currentDiff = Math.abs(testMaxWidth - maxItemWidth);

                if (currentDiff < minDiff) {
                    minDiff = currentDiff;
                    bestSpanCount = testSpanCount;
                } else if (currentDiff > previousDiff) {
                    // the difference is growing again, stop searching
                    break;
                }
                previousDiff = currentDiff;
            }

            return bestSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Stored before computing so computeSpanCount can see the view. The reference is weak so
        // the manager does not keep a detached view alive.
        recyclerRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver
            .OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Runs once. It unregisters itself before setting the span count, so the relayout that
         * follows does not trigger it again.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // Remove the layout listener
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Adjust the span count
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount
                    (spanCount));
        }
    }

}
