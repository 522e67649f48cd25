package com.mitevan.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * In a full-screen window the system does not resize the content for the soft keyboard (Android
 * issue 5497). This fits the activity's content view to the visible frame whenever that frame
 * changes: above the keyboard while it shows, the whole window again once it hides.
 */
public class AndroidBug5497Workaround {

    private final View content;
    private int usableHeightBefore;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        ViewGroup frame = activity.findViewById(android.R.id.content);
        content = frame.getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeContent();
            }
        });
    }

    private void resizeContent() {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        // Full screen: the frame starts at the top of the window, so its bottom is the usable height.
        int usableHeight = visible.bottom;
        if (usableHeight == usableHeightBefore) {
            return;
        }
        usableHeightBefore = usableHeight;
        int windowHeight = content.getRootView().getHeight();
        ViewGroup.LayoutParams params = content.getLayoutParams();
        // Less than a quarter of the window hidden is a system bar, not a keyboard.
        params.height = windowHeight - usableHeight > windowHeight / 4 ? usableHeight : ViewGroup.LayoutParams.MATCH_PARENT;
        content.requestLayout();
    }
}
