/*
 * Adapts a grid's column count to the RecyclerView it is attached to. Attaching stores a weak
 * reference to the view and applies calculateSpanCount, which, when isLandscape is true, picks the
 * count giving columns closest in width to a reference column. If the view has no width yet, a
 * one-shot layout listener repeats the calculation after layout.
 */
package did.chicapps.cnco;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Cleared on detach, so calculateSpanCount then returns the original count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last value passed to setSpanCount, kept in this class alongside the parent's own
     * count.
     */
    protected int spanCount;
    /**
     * The count given to the constructor, from which every calculation starts.
     */
    private final int origSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.origSpanCount = spanCount;
    }

    protected final int calculateSpanCount(final int origSpanCount) {
        RecyclerView recyclerView;
        recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return origSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // the view width isn't available yet, so set a layout listener to readjust
            // the number of columns as soon as the view has been laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
            return origSpanCount;
        }

        // pick the column count (up to 8 more than the original one) whose column width
        // comes closest to the reference column width
        final Context ctx = recyclerView.getContext();
        int bestSpanCount;
        if (ScreenUtils.isLandscape(ctx)) {
            final int origWidth = recyclerView.getWidth();
            bestSpanCount = origSpanCount;
            final int origColumnWidth = ScreenUtils.getPortraitWidth(ctx) / origSpanCount;
            int bestColumnWidthDiff, newSpanCount, newColumnWidth;
            bestColumnWidthDiff = Integer.MAX_VALUE;
            int prevColumnWidthDiff = Integer.MAX_VALUE;
            int newColumnWidthDiff;
            // Example: reference 1080/3=360, view width 1920: 3 gives 640 (diff 280), 4 gives 480
            // (120), 5 gives 384 (24), 6 gives 320 (40); 40 beats neither best nor previous, so
            // the loop stops with 5.
            for (int i = 0; i < 9; i++) {
                newSpanCount = origSpanCount + i;
                newColumnWidth = origWidth / newSpanCount;
                newColumnWidthDiff = Math.abs(newColumnWidth - origColumnWidth);
                if (newColumnWidthDiff < bestColumnWidthDiff) {
                    bestColumnWidthDiff = newColumnWidthDiff;
                    bestSpanCount = newSpanCount;
                } else if (newColumnWidthDiff > prevColumnWidthDiff) {
                    break;
                }
                prevColumnWidthDiff = newColumnWidthDiff;
            }
        } else {
            bestSpanCount = origSpanCount;
        }
        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        // The reference is stored first because calculateSpanCount reads it rather than the method
        // argument.
        setSpanCount(calculateSpanCount(origSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The count last applied is recorded.
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountLayoutListener(RecyclerView view) {
            this.recyclerView = view;
        }
        @Override
        public final void onGlobalLayout() {
            // Removing itself first makes the listener fire once; if the width is still zero,
            // calculateSpanCount registers a fresh listener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Applies the result through the view's current layout manager, which the cast
            // requires to be a GridLayoutManager, while the calculation reads the outer
            // recyclerRef.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(origSpanCount));
        }
    }
}
