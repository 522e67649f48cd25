package com.mitevan.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A panel the user can drag around inside its parent; touches its children handle (a close
 * button) stay theirs.
 */
public class DragView extends RelativeLayout {

    private float lastX;
    private float lastY;

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                moveBy(this, event.getRawX() - lastX, event.getRawY() - lastY);
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Moves view by (dx, dy), keeping it inside its parent. */
    public static void moveBy(View view, float dx, float dy) {
        float x = view.getX() + dx;
        float y = view.getY() + dy;
        if (view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            x = Math.max(0, Math.min(x, parent.getWidth() - view.getWidth()));
            y = Math.max(0, Math.min(y, parent.getHeight() - view.getHeight()));
        }
        view.setX(x);
        view.setY(y);
    }
}
