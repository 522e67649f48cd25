package com.mitevan.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

// SKELETON: to be written (issue 7).
public class BezierSketchView extends View {

    public BezierSketchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(BiaozhuImageView.Mode mode) {
    }

    public void setmDrawSize(float size) {
    }

    public void clearLine() {
    }

    public void setLocus(JSONObject locus) throws JSONException {
    }

    public JSONObject getLocus() {
        return new JSONObject();
    }
}
