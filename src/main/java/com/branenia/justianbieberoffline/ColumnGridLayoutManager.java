package com.branenia.justianbieberoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that adapts its column count to the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference to the RecyclerView that is using this layout manager.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * setSpanCount keeps this equal to the span count last applied.
     */
    protected int columnCount;

    /**
     * The listener added while the RecyclerView had no width, until it is detached.
     */
    private SpanCountUpdater pendingSpanCountUpdater;

    /**
     * A listener that updates the column count once the RecyclerView has been laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings({"deprecation", "null"})
        public final void onGlobalLayout() {
            //only needed for the first layout pass
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columnCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Computes the column count whose column width comes closest to the width the requested count would have on the screen.
     *
     * @param requestedColumnCount the requested number of columns
     * @return the optimum column count
     */
    @SuppressWarnings("null")
    protected final int computeSpanCount(int requestedColumnCount) {
        final RecyclerView recycler = recyclerViewRef.get();
        int result = requestedColumnCount;//the requested count is kept if there is no RecyclerView or it has no width yet.

        if (recycler != null) {
            // Each call made while the width is 0 adds another listener. Each listener removes
            // itself after its first callback, and detaching removes the last one added.
            if (recycler.getWidth() == 0) {//not laid out yet; compute again after the layout
                pendingSpanCountUpdater = new SpanCountUpdater(recycler);
                recycler.getViewTreeObserver().addOnGlobalLayoutListener(pendingSpanCountUpdater);
            } else {
                Context context = recycler.getContext();
                if (DisplayUtils.isLandscape(context)) {
                    // requestedColumnCount must be positive. Example: screen 1920 with 3 columns
                    // gives an ideal width of 640.
                    final int newCellWidth = DisplayUtils.getScreenWidth(context) / requestedColumnCount;
                    final int recyclerWidth = recycler.getWidth();
                    int candidateNumOfCellsPerRow = requestedColumnCount;
                    int minDifference = Integer.MAX_VALUE;
                    int newNumOfCells;
                    int prevDiff = minDifference;
                    int diff;
                    // Tries at most 9 counts, from the requested one up to 8 more, so the result
                    // is never below the request. Example: a 1800-wide view gives 3 columns at 600
                    // (diff 40) and 4 at 450 (diff 190). The diff grew, so the result is 3.
                    for (int i = 0; i < 9; i++) {
                        newNumOfCells = requestedColumnCount + i;
                        diff = Math.abs((recyclerWidth / newNumOfCells) - newCellWidth);
                        //find the candidate that minimizes the difference between its column width and the ideal one.
                        if (diff < minDifference) {
                            minDifference = diff;
                            candidateNumOfCellsPerRow = newNumOfCells;
                        } else if (diff > prevDiff) {//the difference started growing again
                            break;
                        }
                        prevDiff = diff;
                    }

                    result = candidateNumOfCellsPerRow;
                }
            }
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // The reference is set before computing so computeSpanCount can see the view. The count
        // starts from the last one applied, so in landscape it can only stay or grow on each
        // attach.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Removed while the view still has the window's observer that the listener was added to.
        if (pendingSpanCountUpdater != null) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(pendingSpanCountUpdater);
            pendingSpanCountUpdater = null;
        }

        // While detached, computeSpanCount returns the requested count unchanged. The weak
        // reference keeps this manager from holding the view alive.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // This runs after super, so columnCount always matches the applied count, including counts
        // set by SpanCountUpdater.
        columnCount = spanCount;
    }
}
