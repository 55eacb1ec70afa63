/*
 * Draws a vertical wheel of adapter-supplied item views around the current index, shifted by a
 * pixel offset while the user drags or flings. Drags go to doScroll. It folds each whole item
 * height of offset into the current index through setCurrentItem and keeps the remainder in
 * scrollingOffset, which onDraw applies to every row. Flings and the settling glide run on a
 * Scroller that animationStep steps on the main looper; when the scroller finishes, each step
 * hands back to startAnimation until the offset is zero. Scroll listeners hear when scrolling
 * starts and ends, changed listeners hear each index change, and click listeners hear taps.
 */
package com.beldeza.smartshine.views.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.views.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel that draws the adapter's items around the current one, which sits in the
 * middle between two lines. It scrolls by touch and fling and then settles on the nearest item;
 * when cyclic, scrolling past the last item goes on with the first.
 */
public class WheelView extends View
{
    private static final String TAG = "WheelView";
    /** Items shown when the height is wrap_content. */
    private static final int VISIBLE_ITEMS = 5;
    /**
     * Length in milliseconds of the settling scroll started by startAnimation; FRAME_DELAY is the
     * pause between animation steps, about 62 steps per second.
     */
    private static final int JUSTIFY_DURATION = 400;
    private static final int FRAME_DELAY = 16;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private boolean isCyclic = false;

    /** Pixels the items are moved down from their rest position, within one item height. */
    private int scrollingOffset;
    /**
     * True from onScrollingStarted to onScrollingFinished, so each scroll reports its start and
     * end once, whether it began as a drag or a fling.
     */
    private boolean isScrollingPerformed;
    /**
     * Advanced only by the whole pixels applied, so fractions of a pixel carry over to the next
     * move.
     */
    private float lastTouchY;
    /**
     * Scroller position at the previous step; reset to 0 before each fling or startScroll because
     * both start at y 0.
     */
    private int lastScrollY;

    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final Handler animationHandler = new Handler(Looper.getMainLooper());
    private final Paint centerPaint = new Paint();
    private final int touchSlop;

    /** Item views kept per drawn row and handed back to the adapter as convertView. */
    private final List<View> rowViews = new ArrayList<>();

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();

    /**
     * Item sizes may change with the data, so the wheel is measured again, not just redrawn.
     */
    private final DataSetObserver dataObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            requestLayout();
            invalidate();
        }
    };

    public WheelView(Context context)
    {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        centerPaint.setColor(getResources().getColor(R.color.color_wheel_center));
        centerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // The fling runs from y 0 with unbounded limits; an edge of a non-cyclic wheel
                // stops it in doScroll instead.
                lastScrollY = 0;
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
                startAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                int distance = (int) e.getY() - getHeight() / 2;
                int itemHeight = getItemHeight();
                // Rounds the distance from the centre to the nearest row. With itemHeight 40, a
                // tap 50 px below gives (50+20)/40 = 1, the next item; 15 px above gives -35/40 =
                // 0, the current item.
                int items = (distance + (distance > 0 ? itemHeight / 2 : -itemHeight / 2)) / itemHeight;
                int index = wrapIndex(currentItem + items);
                // -1 is a blank row beyond the end of a non-cyclic wheel, which no listener hears
                // about.
                if (index >= 0)
                {
                    for (OnWheelClickedListener listener : clickingListeners)
                        listener.onItemClicked(WheelView.this, index);
                }
                return true;
            }
        });
    }

    /**
     * Sets the items to show; the current index stays as it is.
     */
    public void setViewAdapter(WheelViewAdapter adapter)
    {
        if (viewAdapter != null)
            viewAdapter.unregisterDataSetObserver(dataObserver);
        viewAdapter = adapter;
        if (viewAdapter != null)
            viewAdapter.registerDataSetObserver(dataObserver);
        // Views built by the old adapter must not come back to the new one as convertView.
        rowViews.clear();
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean isCyclic)
    {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public int getCurrentItem()
    {
        return currentItem;
    }

    /**
     * Out-of-range indices wrap on a cyclic wheel and are ignored otherwise. Tells the changed
     * listeners when the index really changes.
     */
    public void setCurrentItem(int index)
    {
        index = wrapIndex(index);
        if (index < 0)
        {
            Log.w(TAG, "setCurrentItem: index out of range");
            return;
        }
        // doScroll relies on this reset and puts the remainder back after the call.
        scrollingOffset = 0;
        if (index != currentItem)
        {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners)
                listener.onChanged(this, old, currentItem);
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener)
    {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener)
    {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener)
    {
        clickingListeners.add(listener);
    }

    /**
     * Returns the index an item position stands for: wrapped on a cyclic wheel, -1 when it lies
     * outside a non-cyclic wheel (or the adapter is empty).
     */
    private int wrapIndex(int index)
    {
        int count = getItemsCount();
        if (count == 0)
            return -1;
        if (isCyclic)
            return ((index % count) + count) % count;
        return (index < 0 || index >= count) ? -1 : index;
    }

    private int getItemsCount()
    {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    /**
     * Builds (or rebinds) the view for drawn row 'row' showing item 'index', and measures it.
     */
    private View getRowView(int row, int index, int width)
    {
        while (rowViews.size() <= row)
            rowViews.add(null);
        View convert = rowViews.get(row);
        int realIndex = wrapIndex(index);
        // Positions past either end of a non-cyclic wheel get the adapter's empty item, so those
        // rows draw blank.
        View view = realIndex >= 0 ? viewAdapter.getItem(realIndex, convert, null)
                : viewAdapter.getEmptyItem(convert, null);
        if (view.getLayoutParams() == null)
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        rowViews.set(row, view);
        // Width 0 measures the row unconstrained, which onMeasure uses to find each item's natural
        // width.
        int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view;
    }

    private int getItemHeight()
    {
        if (getItemsCount() == 0)
            return 1;
        // Measures the current item in row 0's view; at least 1, so the divisions in doScroll,
        // onDraw and the tap handler never divide by zero.
        return Math.max(1, getRowView(0, currentItem, 0).getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = 0;
        int count = getItemsCount();
        // Every item is bound in turn into row 0's view to find the widest.
        for (int i = 0; i < count; i++)
            width = Math.max(width, getRowView(0, i, 0).getMeasuredWidth());
        width += getPaddingLeft() + getPaddingRight();
        // resolveSize lets an exact or at-most height spec override the five-row height.
        int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (getItemsCount() == 0)
            return;

        int itemHeight = getItemHeight();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // centerTop puts the current item's row in the middle. half adds a row on each side so a
        // row scrolled partly in is drawn: height 200 and itemHeight 40 give centerTop 80 and half
        // 3, rows -3 to 3.
        int centerTop = getHeight() / 2 - itemHeight / 2;
        int half = getHeight() / itemHeight / 2 + 1;

        int row = 0;
        for (int i = -half; i <= half; i++, row++)
        {
            View view = getRowView(row, currentItem + i, width);
            // Rows are not children, so each is laid out and drawn by hand at its own translated
            // position.
            view.layout(0, 0, width, itemHeight);
            canvas.save();
            canvas.translate(getPaddingLeft(), centerTop + i * itemHeight + scrollingOffset);
            view.draw(canvas);
            canvas.restore();
        }

        canvas.drawLine(0, centerTop, getWidth(), centerTop, centerPaint);
        canvas.drawLine(0, centerTop + itemHeight, getWidth(), centerTop + itemHeight, centerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled() || getItemsCount() == 0)
            return false;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                // A touch stops any fling or settle in progress so the finger takes over from
                // there.
                scroller.forceFinished(true);
                animationHandler.removeCallbacks(animationStep);
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_MOVE:
                int delta = (int) (event.getY() - lastTouchY);
                // Until the slop is passed lastTouchY stays at the down point, so the first scroll
                // applies the whole distance moved.
                if (!isScrollingPerformed && Math.abs(delta) < touchSlop)
                    break;
                if (!isScrollingPerformed)
                {
                    isScrollingPerformed = true;
                    for (OnWheelScrollListener listener : scrollingListeners)
                        listener.onScrollingStarted(this);
                }
                if (delta != 0)
                {
                    doScroll(delta);
                    lastTouchY += delta;
                }
                break;
        }

        // A fling started here is run by startAnimation; otherwise it settles on the nearest item.
        gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            startAnimation();
        return true;
    }

    /**
     * Moves the items by delta pixels; each whole item passed changes the current index.
     */
    private void doScroll(int delta)
    {
        int itemHeight = getItemHeight();
        int count = getItemsCount();
        scrollingOffset += delta;

        // With itemHeight 40, currentItem 3, offset 10 and delta 45: offset 55, passed 1, pos 2,
        // rest 15. Dragging down moves toward lower indices.
        int passed = scrollingOffset / itemHeight;
        int pos = currentItem - passed;
        int rest = scrollingOffset - passed * itemHeight;
        if (isCyclic)
        {
            pos = wrapIndex(pos);
        }
        else if (pos < 0 || (pos == 0 && rest > 0) || pos > count - 1 || (pos == count - 1 && rest < 0))
        {
            // A non-cyclic wheel stops with its first or last item in the middle
            pos = pos <= 0 ? 0 : count - 1;
            // Pins the offset to whole items so the computed remainder is 0 and the wheel cannot
            // be pulled past its end; the fling is stopped too.
            passed = currentItem - pos;
            scrollingOffset = passed * itemHeight;
            scroller.forceFinished(true);
        }

        // The remainder is taken before setCurrentItem zeroes scrollingOffset, then restored.
        int offset = scrollingOffset - passed * itemHeight;
        setCurrentItem(pos);
        scrollingOffset = offset;
        invalidate();
    }

    private final Runnable animationStep = new Runnable()
    {
        @Override
        public void run()
        {
            // Advances the scroller and applies only the change since the last step.
            boolean running = scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            int delta = currY - lastScrollY;
            lastScrollY = currY;
            if (delta != 0)
                doScroll(delta);

            if (running && !scroller.isFinished())
            {
                animationHandler.postDelayed(this, FRAME_DELAY);
            }
            else
            {
                // A finished or edge-stopped scroller goes back to startAnimation, which settles
                // the offset or ends the scroll.
                startAnimation();
            }
        }
    };

    /**
     * Runs a started fling, or settles on the nearest item, or, when already settled, ends the
     * scrolling and tells the scroll listeners.
     */
    private void startAnimation()
    {
        // Only one step loop may run at a time.
        animationHandler.removeCallbacks(animationStep);
        if (!scroller.isFinished())
        {
            // A fling with no drag before it still starts a scroll for the listeners.
            if (!isScrollingPerformed)
            {
                isScrollingPerformed = true;
                for (OnWheelScrollListener listener : scrollingListeners)
                    listener.onScrollingStarted(this);
            }
            animationHandler.post(animationStep);
            return;
        }

        int itemHeight = getItemHeight();
        int distance = -scrollingOffset;
        // Glides to the nearest item boundary. With itemHeight 40, offset 25 moves +15 to 40,
        // which doScroll turns into the previous item; offset 12 moves -12; offset -25 moves -15.
        if (scrollingOffset > itemHeight / 2)
            distance = itemHeight - scrollingOffset;
        else if (scrollingOffset < -itemHeight / 2)
            distance = -itemHeight - scrollingOffset;

        if (distance != 0)
        {
            lastScrollY = 0;
            scroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
            animationHandler.post(animationStep);
        }
        else if (isScrollingPerformed)
        {
            // Zero distance with a scroll under way means it has come to rest.
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : scrollingListeners)
                listener.onScrollingFinished(this);
            invalidate();
        }
    }
}
