/*
 * Robolectric tests that a grid layout manager proposed with 3 spans changes its span count to fit
 * the laid-out width only while the use_adaptive_columns boolean resource is true. showGrid builds
 * a RecyclerView in the given context, attaches it to the activity and runs the main looper so
 * layout happens, then each test reads the span count.
 */
package com.dordevan.ahmad;

import static com.dordevan.ahmad.TestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// 1000 dp at xhdpi is a 2000 px wide screen; max_width is 600 dp, 1200 px
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h600dp-xhdpi")
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private RecyclerView grid;

    /**
     * Keeps the view in grid so a test can reattach the same instance; checking the 2000 px width
     * here means a changed qualifier fails at once instead of showing up as a wrong span count.
     */
    private ColumnGridLayoutManager showGrid(Context context) {
        grid = new RecyclerView(context);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(context, 3);
        grid.setLayoutManager(layoutManager);
        activity.setContentView(grid);
        assertEquals(3, layoutManager.getSpanCount()); // Not laid out yet: width 0
        idle();
        assertEquals(2000, grid.getWidth());
        return layoutManager;
    }

    @Test
    public void spanCountFollowsTheWidthOnceLaidOut() {
        // Columns of 1200 / 3 = 400 px wanted: 2000 px fits 5 of them
        ColumnGridLayoutManager layoutManager = showGrid(activity);
        assertEquals(5, layoutManager.getSpanCount());

        // Shown again, it keeps its columns
        activity.setContentView(new View(activity));
        // The same RecyclerView and manager go through a second attach and layout at the same
        // width, and the count must still be 5.
        activity.setContentView(grid);
        idle();
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    public void withoutAdaptiveColumnsTheProposedCountStays() {
        Resources base = activity.getResources();
        // Reports false only for use_adaptive_columns and hands every other boolean to the
        // activity's own resources, so nothing else about the screen differs.
        Resources fixedColumns = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id != R.bool.use_adaptive_columns && super.getBoolean(id);
            }
        };
        // showGrid creates both the RecyclerView and the layout manager with this context, so both
        // see the altered Resources.
        Context context = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return fixedColumns;
            }
        };
        assertEquals(3, showGrid(context).getSpanCount());
    }
}
