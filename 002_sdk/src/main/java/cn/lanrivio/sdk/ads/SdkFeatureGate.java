/*
 * Static checks of the running device's API level against fixed Android releases, so callers can
 * guard version-specific calls with one boolean. Each method compares Build.VERSION.SDK_INT to a
 * Build.VERSION_CODES constant. The INSTANCE singleton holds no state, and every method is static,
 * so they can be called without it.
 */
package cn.lanrivio.sdk.ads;

import android.os.Build;

public final class SdkFeatureGate {

    public static final SdkFeatureGate INSTANCE = new SdkFeatureGate();

    private SdkFeatureGate() {}

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastPie() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAtLeastR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Exact negation of isAtLeastMarshmallow: true only below API 23.
     */
    public static boolean isBelowMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAtLeastTiramisu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * True through API 34 and false on API 35 and later.
     */
    public static boolean isBelowApi35() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }
}
