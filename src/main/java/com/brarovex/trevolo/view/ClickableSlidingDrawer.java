package com.brarovex.trevolo.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.SlidingDrawer;

/**
 * A SlidingDrawer whose handle, tapped or dragged, does not move the drawer but asks the listener
 * to open or close it; the listener moves the drawer when it is ready.
 */
public class ClickableSlidingDrawer extends SlidingDrawer {

    public interface IntrDrawerAction {
        void triggerOpen();

        void triggerClose();
    }

    private IntrDrawerAction mDrawerAction;
    private final Rect mHandleFrame = new Rect();
    private boolean mHandleTouched;
    private float mDownX;
    private float mDownY;

    public ClickableSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawerActionListener(IntrDrawerAction drawerAction) {
        mDrawerAction = drawerAction;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mDrawerAction == null || isMoving()) {
            return super.onInterceptTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getHandle().getHitRect(mHandleFrame);
            if (mHandleFrame.contains((int) event.getX(), (int) event.getY())) {
                mHandleTouched = true;
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mHandleTouched) {
            return super.onTouchEvent(event);
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        boolean dragged = Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (dragged) {
                    trigger();
                }
                break;
            case MotionEvent.ACTION_UP:
                trigger();
                break;
            case MotionEvent.ACTION_CANCEL:
                mHandleTouched = false;
                break;
        }
        return true;
    }

    private void trigger() {
        mHandleTouched = false;
        if (isOpened()) {
            mDrawerAction.triggerClose();
        } else {
            mDrawerAction.triggerOpen();
        }
    }
}
