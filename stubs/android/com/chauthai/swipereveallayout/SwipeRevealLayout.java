// A small replacement for the swipe-reveal row library (com.chauthai.swipereveallayout), which no
// package registry serves. Only what the app uses: a row whose front view is dragged or flung
// sideways to show the view behind it.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds two children: the first (secondary) stays behind, the second (main) is in front. A
 * horizontal drag or fling moves the main view aside by the secondary's width and reveals it. The
 * main view moves away from the side the secondary sits on (a secondary on the right opens by a drag
 * to the left).
 */
public class SwipeRevealLayout extends FrameLayout {
    /**
     * The library's public SwipeListener, with its opened, closed and slide callbacks, is absent
     * here; this package-private listener reports only open or closed, once a drag ends.
     */
    interface OpenListener {
        void onOpenChanged(boolean open);
    }

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX, downY, downTranslation;
    private boolean dragging;
    private boolean open;
    private OpenListener listener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    /**
     * Reads no attributes of its own, so the library's dragEdge and mode attributes have no effect
     * here. The open side comes from where the secondary child lies, as worked out in openOffset.
     */
    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    void setListener(OpenListener listener) {
        this.listener = listener;
    }

    /** Opens or closes the row; without animation the main view jumps to place. */
    void setOpen(boolean open, boolean animate) {
        View main = getMainView();
        if (main == null) return;
        this.open = open;
        float target = open ? openOffset() : 0;
        main.animate().cancel();
        if (animate) main.animate().translationX(target).setDuration(200).start();
        else main.setTranslationX(target);
    }

    private View getMainView() {
        return getChildCount() < 2 ? null : getChildAt(1);
    }

    /** Signed distance the main view moves when open. */
    private float openOffset() {
        View secondary = getChildAt(0);
        return secondary.getLeft() + secondary.getRight() > getWidth() ? -secondary.getWidth() : secondary.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // the secondary's width is known only now
        if (open && getMainView() != null) getMainView().setTranslationX(openOffset());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getMainView() == null) return false;
        track(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(ev.getX() - downX);
            if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View main = getMainView();
        if (main == null) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // the gesture was started in onInterceptTouchEvent; returning true keeps it here
                return true;
            case MotionEvent.ACTION_MOVE:
                track(ev);
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    float offset = openOffset();
                    float x = downTranslation + ev.getX() - downX;
                    main.setTranslationX(offset < 0 ? Math.max(offset, Math.min(0, x)) : Math.min(offset, Math.max(0, x)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                track(ev);
                if (dragging) {
                    float offset = openOffset();
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    boolean shouldOpen;
                    if (Math.abs(velocity) > minFlingVelocity) shouldOpen = (velocity < 0) == (offset < 0);
                    else shouldOpen = Math.abs(main.getTranslationX()) > Math.abs(offset) / 2;
                    boolean changed = shouldOpen != open;
                    setOpen(shouldOpen, true);
                    if (changed && listener != null) listener.onOpenChanged(shouldOpen);
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
        }
        return true;
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downTranslation = getMainView().getTranslationX();
        velocityTracker.clear();
        velocityTracker.addMovement(ev);
        dragging = false;
    }

    private void track(MotionEvent ev) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }
}
