/*
 * Reports a click as a double click when it comes less than 600 ms after the last accepted click.
 * Rejected clicks leave the shared static timestamp unchanged.
 */
package cn.lanrivio.sdk.io;

import android.os.SystemClock;

public final class ClickThrottle {
    public static final ClickThrottle INSTANCE = new ClickThrottle();
    private static long lastClickTime;

    private ClickThrottle() {}

    public boolean isDoubleClick() {
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastClickTime < 600) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }
}
