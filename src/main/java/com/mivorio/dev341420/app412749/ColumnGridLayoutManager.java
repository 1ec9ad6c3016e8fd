package com.mivorio.dev341420.app412749;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager uses a GridLayoutManager and, when attached, changes the
 * spanCount (ie, the amount of columns of a GridLayout) so that the width of a column
 * is approximately the reference width from ScreenUtils divided by the initial spanCount.
 */
public class ColumnGridLayoutManager
        extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef;
    /** The constructor's count, which each recalculation starts from. */
    protected int spanCount;

    protected final class SpanRecalcListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanRecalcListener(RecyclerView recyclerView) {
            this.recyclerView=recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires once per registration. The SDK 16
            // split exists because removeOnGlobalLayoutListener is missing on older versions.
            View targetView = recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                targetView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                targetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutMgr = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutMgr.setSpanCount(
                    computeSpanCount(spanCount)
            );
        }
    }


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView==null) {
            return spanCount;
        }
        // Width 0 means the view has not been laid out yet. The given count is used until then,
        // and the calculation repeats after the next global layout.
        if (recyclerView.getWidth()==0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanRecalcListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        int newSpanCount;
        if (ScreenUtils.useAdaptiveColumns(context)) {
            int deltaWidth = Integer.MAX_VALUE;
            int oldDeltaWidth = Integer.MAX_VALUE;
            // Target column width. Counts from spanCount to spanCount+8 are tried, and the search
            // stops once the difference grows. Example: reference 1200, spanCount 2, so target
            // 600. A recycler 1800 wide gives 2→900 (off by 300), 3→600 (0), 4→450 (150), so the
            // result is 3.
            int widthLimit = ScreenUtils.getReferenceWidth(context) / spanCount;
            int widthRecyclerView = recyclerView.getWidth();
            int bestSpanCount = spanCount;
            for (int i = 0; i < 9; i++) {
                oldDeltaWidth = deltaWidth;
                newSpanCount = spanCount + i;
                deltaWidth = Math.abs(widthRecyclerView/newSpanCount - widthLimit);
                if ( deltaWidth < oldDeltaWidth ) {
                    bestSpanCount = newSpanCount;
                } else if ( deltaWidth > oldDeltaWidth) {
                    /* starting diverging */
                    return bestSpanCount;
                }
            }
            newSpanCount = bestSpanCount;
        } else {
            newSpanCount = spanCount;
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference keeps the view collectable after detach. A cleared reference makes
        // computeSpanCount return its argument unchanged.
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
}
