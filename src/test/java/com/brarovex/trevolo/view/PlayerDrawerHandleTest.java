package com.brarovex.trevolo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerDrawerHandleTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final StringBuilder calls = new StringBuilder();

    private class Drawer extends ClickableSlidingDrawer {
        Drawer() {
            super(ctx, Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.handle, "@android:id/button1")
                    .addAttribute(android.R.attr.content, "@android:id/content").build());
            View handle = new View(ctx);
            handle.setId(android.R.id.button1);
            addView(handle, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            View content = new FrameLayout(ctx);
            content.setId(android.R.id.content);
            addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            onFinishInflate();
        }

        void touch(int action, int dy) {
            measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            layout(0, 0, 400, 800);
            long now = SystemClock.uptimeMillis();
            dispatchTouchEvent(MotionEvent.obtain(now, now, action, 200, getHandle().getTop() + 25 + dy, 0));
        }
    }

    @Test
    public void handleTapOrDragAsksToOpenOrCloseAndLeavesTheMoveToTheListener() {
        Drawer drawer = new Drawer();
        drawer.setDrawerActionListener(new ClickableSlidingDrawer.IntrDrawerAction() {
            public void triggerOpen() {
                calls.append("open ");
            }

            public void triggerClose() {
                calls.append("close ");
            }
        });
        drawer.touch(MotionEvent.ACTION_DOWN, 0);
        drawer.touch(MotionEvent.ACTION_UP, 0);
        assertFalse(drawer.isOpened());
        drawer.open();
        drawer.touch(MotionEvent.ACTION_DOWN, 0);
        drawer.touch(MotionEvent.ACTION_MOVE, 200);
        drawer.touch(MotionEvent.ACTION_UP, 200);
        assertEquals("open close ", calls.toString());
    }
}
