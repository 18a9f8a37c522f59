/*
 * Checks how many columns ColumnGridLayoutManager settles on once its RecyclerView has a real
 * width. Robolectric qualifiers set the screen size and orientation, the helper lays the view out
 * and can reattach it, and getSpanCount is read after the last layout.
 */
package com.velnefen.songs.zahrahits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Attaches the manager before its view has a width, as a screen does, lays the view out, and
     * attaches it again the given number of times, as after a tab switch.
     */
    private static int columnsShown(int reattaches) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < reattaches; i++) {
            // Swapping in a plain View detaches the RecyclerView, and setting it back attaches it
            // again.
            activity.setContentView(new View(activity));
            activity.setContentView(recyclerView);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The span count is only meaningful once layout has given the view the full display width.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, recyclerView.getWidth());
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void keepsTheGivenColumnsInPortrait() {
        assertEquals(2, columnsShown(0));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void addsColumnsInLandscapeAndKeepsThemWhenAttachedAgain() {
        // In a 1920dp-wide landscape screen the requested 2 columns become 4, and reattaching
        // twice keeps 4.
        assertEquals(4, columnsShown(2));
    }
}
