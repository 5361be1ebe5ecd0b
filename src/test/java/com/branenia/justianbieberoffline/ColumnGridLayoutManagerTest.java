/*
 * Checks that ColumnGridLayoutManager keeps the column count it was built with in portrait. In
 * landscape, it derives the count from the RecyclerView's width once that width is known. The view
 * is always made twice the screen's width, so the landscape count is 6 instead of the requested 3.
 */
package com.branenia.justianbieberoffline;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private RecyclerView recyclerView;
    private ColumnGridLayoutManager layoutManager;

    @Before
    public void createGrid() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Attaches the grid to the activity's window, twice as wide as the screen.
     */
    private void attach() {
        // Twice the screen width, so that the landscape count differs from the 3 passed in.
        int width = 2 * DisplayUtils.getScreenWidth(activity);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Test
    public void portraitKeepsTheRequestedColumns() {
        attach();
        // Running the main looper lets the layout pass give the view its width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2 * DisplayUtils.getScreenWidth(activity), recyclerView.getWidth());
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeWorksTheColumnsOutFromTheViewsWidth() {
        // a view twice the screen's width: 6 columns come closest to a third of the screen
        recyclerView.layout(0, 0, 2 * DisplayUtils.getScreenWidth(activity), 100);
        // The view already has its width before it is attached, so the count is right without
        // running the looper.
        attach();
        assertEquals(6, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void aViewWithNoWidthYetGetsItsColumnsOnceLaidOut() {
        attach();
        // Before layout the width is still zero, so the requested 3 columns stand until the looper
        // runs a layout.
        assertEquals(3, layoutManager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, layoutManager.getSpanCount());
    }
}
