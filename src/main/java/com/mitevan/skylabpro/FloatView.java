package com.mitevan.skylabpro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// SKELETON: to be written (issue 5).
public class FloatView extends FrameLayout {

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(FloatViewListener listener) {
    }

    public void closeView() {
    }
}
