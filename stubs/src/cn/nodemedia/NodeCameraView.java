/*
 * SKELETON stand-in (stubs/) for NodeMedia's camera preview view: to be written (issue 7).
 */
package cn.nodemedia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NodeCameraView extends FrameLayout {

    public NodeCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
