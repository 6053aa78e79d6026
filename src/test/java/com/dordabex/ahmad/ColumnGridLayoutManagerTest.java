/*
 * Checks how many columns ColumnGridLayoutManager chooses when asked for 3. Each test shows a
 * RecyclerView 1700 pixels wide under a screen configuration, runs the main looper so layout
 * happens, and reads the span count. The frame field keeps the parent, so a test can detach and
 * reattach the same view.
 */
package com.dordabex.ahmad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tests of ColumnGridLayoutManager; xhdpi makes the 600dp layout width 1200 pixels. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private FrameLayout frame;

    /** Show a RecyclerView with 3 requested columns, laid out 1700 pixels wide. */
    private RecyclerView showRecyclerView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1700, 300));
        activity.setContentView(frame);
        // Layout is posted to the main looper; without idling, the view would still be unmeasured
        // and the width check would fail.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the manager sees the fixed 1700-pixel width, whatever the screen size.
        assertEquals(1700, recyclerView.getWidth());
        return recyclerView;
    }

    private int spanCount(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    /** Columns of 1700 / 4 pixels come nearest to the 1200 / 3 that the layout asks for. */
    @Test
    @Config(qualifiers = "w1000dp-h800dp-xhdpi")
    public void wideScreenFitsColumnsToTheViewWidth() {
        // 1700/4 = 425 is 25 from 400, while 1700/3 ≈ 567 and 1700/5 = 340 are farther off.
        assertEquals(4, spanCount(showRecyclerView()));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    public void narrowScreenKeepsTheRequestedCount() {
        // Same 1700-pixel view, yet 3 rather than 4, so the screen configuration also decides the
        // count.
        assertEquals(3, spanCount(showRecyclerView()));
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-xhdpi")
    public void reattachAtTheSameWidthKeepsTheCount() {
        RecyclerView recyclerView = showRecyclerView();
        // Detaching and adding the view again brings a new attach and layout pass at an unchanged
        // width.
        frame.removeView(recyclerView);
        frame.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, spanCount(recyclerView));
    }
}
