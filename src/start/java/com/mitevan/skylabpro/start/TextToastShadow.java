package com.mitevan.skylabpro.start;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Toast with the view a text toast has on the app's target SDK (29): a LinearLayout
 * holding the message TextView (Robolectric's own gives none). What the app writes into that
 * TextView is the text shown (registered in robolectric.properties).
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @RealObject
    private Toast realToast;

    private LinearLayout textLayout;

    @Implementation
    @Override
    protected View getView() {
        View custom = super.getView();
        if (custom != null) {
            return custom;
        }
        if (textLayout == null) {
            textLayout = new LinearLayout(RuntimeEnvironment.getApplication());
            TextView message = new TextView(RuntimeEnvironment.getApplication());
            message.setText(AppRun.toastText(realToast));
            textLayout.addView(message);
        }
        return textLayout;
    }

    @Implementation
    @Override
    protected void show() {
        if (textLayout != null && super.getView() == null) {
            super.setText(((TextView) textLayout.getChildAt(0)).getText());
        }
        super.show();
    }
}
