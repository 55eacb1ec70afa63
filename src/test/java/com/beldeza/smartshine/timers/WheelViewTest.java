/*
 * Robolectric tests of WheelView touch handling. showWheel lays out a 0–59 wheel with two-digit
 * labels, 300 px wide, and logs change, click and scroll start/finish events as strings in events.
 * Each test sends hand-made MotionEvents, then advances the looper clock so scrolling and settling
 * run to their end. Between them the tests cover cyclic wrap-around, the stop at the last item of
 * a non-cyclic wheel, spring-back after a short drag, a fling's long run, and a tap naming the row
 * beneath it.
 */
package com.beldeza.smartshine.timers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.beldeza.smartshine.views.widget.OnWheelScrollListener;
import com.beldeza.smartshine.views.widget.WheelView;
import com.beldeza.smartshine.views.widget.adapters.NumericWheelAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest
{
    private final List<String> events = new ArrayList<>();

    private WheelView showWheel(boolean cyclic, int current)
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WheelView wheel = new WheelView(activity);
        wheel.setViewAdapter(new NumericWheelAdapter(activity, 0, 59, "%02d"));
        wheel.setCyclic(cyclic);
        wheel.setCurrentItem(current);
        // The listeners are added after setCurrentItem, so the starting item produces no event in
        // the log.
        wheel.addChangingListener((w, oldValue, newValue) -> events.add(oldValue + "->" + newValue));
        wheel.addClickingListener((w, index) -> events.add("click " + index));
        wheel.addScrollingListener(new OnWheelScrollListener()
        {
            @Override
            public void onScrollingStarted(WheelView w) { events.add("started"); }

            @Override
            public void onScrollingFinished(WheelView w) { events.add("finished"); }
        });
        // 300 px wide with a content height. The tests take one item as a fifth of that height.
        activity.setContentView(wheel, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        return wheel;
    }

    /** Drags slowly (no fling) from the middle by dy pixels, lets go and lets the wheel settle. */
    private void drag(WheelView wheel, int dy)
    {
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves 2000 ms apart, each covering half of dy, keep the speed low so the release does
        // not fling.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, y + dy / 2f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Two seconds of clock time let the wheel settle on an item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void cyclicWheelScrolledPastLastItemLandsOnFirst()
    {
        WheelView wheel = showWheel(true, 59);
        int itemHeight = wheel.getHeight() / 5;

        // Up by most of an item: the wheel goes on to the next item, which after 59 is 00
        drag(wheel, -itemHeight * 4 / 5);

        assertEquals(0, wheel.getCurrentItem());
        // The full log: one start, one change from 59 to 0, and one finish.
        assertEquals("[started, 59->0, finished]", events.toString());
    }

    @Test
    public void nonCyclicWheelStopsAtItsLastItem()
    {
        WheelView wheel = showWheel(false, 59);
        int itemHeight = wheel.getHeight() / 5;

        // Dragging up by three items from 59 cannot go further on a wheel that does not cycle.
        drag(wheel, -itemHeight * 3);
        assertEquals(59, wheel.getCurrentItem());

        // Down by less than half an item springs back; by two and a bit items moves two back
        drag(wheel, itemHeight / 3);
        assertEquals(59, wheel.getCurrentItem());
        drag(wheel, itemHeight * 2 + itemHeight / 4);
        assertEquals(57, wheel.getCurrentItem());
    }

    @Test
    public void flingMovesSeveralItemsAndTapTellsTheItem()
    {
        WheelView wheel = showWheel(true, 10);
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        // The finger goes from 100 px below the middle to 60 px above it in 20 ms, fast enough to
        // fling upward.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y + 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + 20, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y - 60, 0));
        // Ten seconds of clock time let the fling slow down and settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        int current = wheel.getCurrentItem();
        // An upward fling goes on well past the items the finger moved, then settles
        long changes = events.stream().filter(e -> e.contains("->")).count();
        // More than five changes, though the finger covered only 160 px.
        assertEquals(true, changes > 5);
        assertEquals("finished", events.get(events.size() - 1));

        // A tap one item below the middle names the next item
        events.clear();
        t = SystemClock.uptimeMillis();
        // One item below the middle is a fifth of the height lower.
        float below = y + wheel.getHeight() / 5f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, below, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, below, 0));
        // Modulo 60 because the wheel cycles: if current were 59, the tap would name 0.
        assertEquals("[click " + ((current + 1) % 60) + "]", events.toString());
    }
}
