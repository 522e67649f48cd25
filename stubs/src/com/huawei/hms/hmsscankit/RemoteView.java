/*
 * Stand-in (stubs/) for the scan kit's embedded camera scanner view. There is no camera decoder
 * here: the code is typed into the field and 扫码 hands it to the callback as one HmsScan, while
 * scanning is not paused.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.huawei.hms.ml.scan.HmsScan;

/**
 * Builder keeps only the activity and ignores the bounding box, the continuous-scan flag and the
 * formats, and the lifecycle methods are empty, whereas the real view uses these to run its camera
 * scanner.
 */
public class RemoteView extends LinearLayout {

    private OnResultCallback callback;
    private boolean paused;

    private RemoteView(Activity activity) {
        super(activity);
        setOrientation(VERTICAL);
        EditText code = new EditText(activity);
        code.setHint("扫码内容");
        Button scan = new Button(activity);
        scan.setText("扫码");
        scan.setOnClickListener(v -> {
            if (callback != null && !paused) {
                callback.onResult(new HmsScan[]{new HmsScan(code.getText().toString())});
            }
        });
        addView(code);
        addView(scan);
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    public void pauseContinuouslyScan() {
        paused = true;
    }

    public void resumeContinuouslyScan() {
        paused = false;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public static class Builder {

        private Activity activity;

        public Builder setContext(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setBoundingBox(Rect rect) {
            return this;
        }

        public Builder setContinuouslyScan(boolean continuously) {
            return this;
        }

        public Builder setFormat(int format, int... moreFormats) {
            return this;
        }

        public RemoteView build() {
            return new RemoteView(activity);
        }
    }
}
