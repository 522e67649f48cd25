package com.mitevan.skylabpro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

// SKELETON: to be written (issue 7).
public class DraggingButton extends Button {

    public DraggingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
