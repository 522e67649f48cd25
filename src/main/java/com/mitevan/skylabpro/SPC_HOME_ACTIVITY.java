package com.mitevan.skylabpro;

/**
 * The page of webChangeOrientationSPC.
 */
public class SPC_HOME_ACTIVITY extends WebPageActivity {
}
