/*
 * Stand-in (stubs/) for NodeMedia's camera preview view. The real one shows the camera through
 * OpenGL; this one is a plain empty frame that a NodePublisher stand-in is pointed at.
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
