package com.brarovex.trevolo.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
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

    /**
     * A tap on the handle reaches its own buttons first; a tap elsewhere on it, or a drag, asks
     * the listener instead of moving the drawer.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getHandle().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trigger();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Without a listener, or while the drawer animates, the usual SlidingDrawer handling
        // applies.
        if (mDrawerAction == null || isMoving()) {
            return super.onInterceptTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getHandle().getHitRect(mHandleFrame);
            // A drag can trigger only when the press began on the handle.
            mHandleTouched = mHandleFrame.contains((int) event.getX(), (int) event.getY());
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && mHandleTouched) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // Movement beyond the touch slop on either axis counts as a drag. Smaller movement
            // stays a tap and reaches the handle's click listener.
            if (Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop) {
                // Cleared so that one drag triggers only once.
                mHandleTouched = false;
                trigger();
                // Taking the gesture sends the rest of it to onTouchEvent, which swallows it, so
                // the drawer never follows the finger.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a listener, every touch is consumed, and the drawer moves only when the listener
        // moves it.
        return mDrawerAction == null ? super.onTouchEvent(event) : true;
    }

    private void trigger() {
        // Whether to ask for open or close depends on the drawer's state at the moment of the tap
        // or drag.
        if (isOpened()) {
            mDrawerAction.triggerClose();
        } else {
            mDrawerAction.triggerOpen();
        }
    }
}
