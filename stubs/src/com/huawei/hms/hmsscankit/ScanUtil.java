/*
 * Stand-in (stubs/) for the scan kit's full-screen scanner: startScan opens ScanKitActivity,
 * which answers the request code with the Parcelable extra "SCAN_RESULT" (an HmsScan).
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class ScanUtil {

    public static final String RESULT = "SCAN_RESULT";

    public static int startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        activity.startActivityForResult(new Intent(activity, ScanKitActivity.class), requestCode);
        return 0;
    }
}
