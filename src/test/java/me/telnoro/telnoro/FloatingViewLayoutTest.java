/*
 * Tests how FloatingViewLayout lets its videoViewTarget child be dragged and then settles it.
 * Touches are dispatched with a test-kept clock. settle() advances the main looper, runs
 * computeScroll and lays out again, so the child's left and top show where it came to rest. After
 * a drag the child ends on the nearest horizontal and vertical edges, clamped inside the layout,
 * and a resize keeps it against the same edges.
 */
package me.telnoro.telnoro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewLayoutTest {
    private FloatingViewLayout layout;
    private View target;
    /**
     * Event time in uptime milliseconds; each touch adds its delay, so gestures carry increasing
     * timestamps.
     */
    private long time;

    @Before
    public void inflate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = (FloatingViewLayout) activity.getLayoutInflater().inflate(R.layout.floating_view, null);
        target = layout.findViewById(R.id.videoViewTarget);
        resize(1000, 2000);
        time = SystemClock.uptimeMillis();
    }

    private void resize(int width, int height) {
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, width, height);
    }

    private void touch(int action, int x, int y, long after) {
        time += after;
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /** Drags the target from its top left corner to (x, y), holds it there, lets go and lets it settle. */
    private void dragTo(int x, int y) {
        int left = target.getLeft();
        int top = target.getTop();
        // Grabs 10 px inside the target, moves halfway, then to the end point. It repeats that
        // point 500 ms later and lifts another 500 ms on, so the pointer is still when released.
        touch(MotionEvent.ACTION_DOWN, left + 10, top + 10, 0);
        touch(MotionEvent.ACTION_MOVE, left + 10 + (x - left) / 2, top + 10 + (y - top) / 2, 20);
        touch(MotionEvent.ACTION_MOVE, x + 10, y + 10, 20);
        touch(MotionEvent.ACTION_MOVE, x + 10, y + 10, 500);
        touch(MotionEvent.ACTION_UP, x + 10, y + 10, 500);
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        layout.computeScroll();
        layout.layout(0, 0, layout.getWidth(), layout.getHeight());
    }

    @Test
    public void dragsWithinBoundsAndSettlesToTheNearestEdges() {
        // rangeX and rangeY are the largest left and top the target can take. For a target 200
        // wide, rangeX is 800: a drop at left 450 lies past the 400 midpoint and snaps to 800,
        // while a drop at 350 snaps to 0.
        int rangeX = 1000 - target.getWidth();
        int rangeY = 2000 - target.getHeight();

        dragTo(rangeX / 2 + 50, rangeY / 2 + 50);
        assertEquals(rangeX, target.getLeft());
        assertEquals(rangeY, target.getTop());

        dragTo(rangeX / 2 - 50, rangeY / 2 - 50);
        assertEquals(0, target.getLeft());
        assertEquals(0, target.getTop());

        // A drop far below the layout is clamped and still ends on the bottom edge.
        dragTo(rangeX / 2 + 50, 5000);
        assertEquals(rangeX, target.getLeft());
        assertEquals(rangeY, target.getTop());

        // After shrinking to 600 by 1000, the target stays against the right and bottom edges of
        // the new size.
        resize(600, 1000);
        settle();
        assertEquals(600 - target.getWidth(), target.getLeft());
        assertEquals(1000 - target.getHeight(), target.getTop());
    }
}
