/*
 * Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout), which no served registry has.
 * A FrameLayout whose last child is the surface; a horizontal drag towards the given edge slides the
 * surface aside and shows the drag (bottom) view under it, a drag back or close() hides it again.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Right, Top, Bottom }

    public interface OpenListener {
        void onOpen(SwipeLayout layout);
    }

    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge dragEdge = DragEdge.Right;
    private View dragView;
    private boolean open;
    private float downX;
    private OpenListener openListener;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The mode is only stored and never read: this stub always slides the surface sideways, while
     * the library's SwipeLayout lays the drag view down or pulls it out according to the mode.
     */
    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    public void addDrag(DragEdge edge, View child) {
        dragEdge = edge;
        dragView = child;
        if (child != null) {
            child.setVisibility(open ? VISIBLE : INVISIBLE);
        }
    }

    public void setOpenListener(OpenListener listener) {
        openListener = listener;
    }

    private View surface() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public boolean isOpen() {
        return open;
    }

    public void open() {
        View surface = surface();
        if (surface == null || dragView == null)
            return;
        int width = dragView.getWidth();
        dragView.setVisibility(VISIBLE);
        surface.setTranslationX(dragEdge == DragEdge.Right ? -width : width);
        open = true;
        if (openListener != null)
            openListener.onOpen(this);
    }

    public void close() {
        View surface = surface();
        if (surface != null)
            surface.setTranslationX(0);
        if (dragView != null)
            dragView.setVisibility(INVISIBLE);
        open = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > 24;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            return true;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - downX;
            // Top and Bottom edges are treated here like Left, with horizontal drags; the library
            // drags those edges vertically.
            boolean towardsEdge = dragEdge == DragEdge.Right ? dx < -24 : dx > 24;
            boolean away = dragEdge == DragEdge.Right ? dx > 24 : dx < -24;
            if (towardsEdge)
                open();
            else if (away)
                close();
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
