package com.mitevan.simplevideo;

/**
 * The homework recording: BasicVideoActivity, started without a duration limit.
 */
public class BasicVideoV6Activity extends BasicVideoActivity {
}
