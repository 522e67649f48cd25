package com.mitevan.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

// SKELETON: to be written (issue 7).
public class DragView extends RelativeLayout {

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
