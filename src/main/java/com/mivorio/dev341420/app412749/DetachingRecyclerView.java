package com.mivorio.dev341420.app412749;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that swaps out its adapter when it is detached from a window,
 * so the adapter and the view holders it created no longer keep the view (and
 * through it the hosting activity) reachable.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the normal detach; dropping the adapter and recycling existing holders leaves
        // neither holding a path back to this view.
        this.swapAdapter(null, true);
    }
}
