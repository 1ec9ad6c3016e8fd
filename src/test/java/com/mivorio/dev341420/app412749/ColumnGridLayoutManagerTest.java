/*
 * Checks that ColumnGridLayoutManager picks its column count from the RecyclerView's width only
 * once the view is laid out, and that detaching and re-attaching the list leaves that count as it
 * was. The test attaches the list before any layout, lays it out at 720 px, fires the
 * global-layout callback by hand, and then repeats the attach.
 */
package com.mivorio.dev341420.app412749;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    public void eachAttachCountsColumnsFromTheInitialCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layout);

        root.addView(list); // not laid out yet: the count waits for the next global layout
        assertEquals(2, layout.getSpanCount());
        list.layout(0, 0, 720, 100);
        // Robolectric does not run the view tree's global-layout pass by itself after layout(), so
        // the test dispatches it.
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, layout.getSpanCount()); // 180 px columns: 360 px reference / 2

        // Each detach and re-attach must keep 4 columns. A recount that started from the current 4
        // instead of the initial 2 would give a different number here.
        for (int i = 0; i < 2; i++) {
            root.removeView(list);
            root.addView(list);
            assertEquals(4, layout.getSpanCount());
        }
    }
}
