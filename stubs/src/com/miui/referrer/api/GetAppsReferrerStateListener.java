/*
 * Stand-in for the listener of Xiaomi's GetApps install-referrer client, which no public registry serves.
 * AppsFlyer's SDK implements it in a class that it uses only on Xiaomi devices; a desktop JVM (Robolectric)
 * must still resolve the interface when it verifies AppsFlyer's init, so only its two callbacks are here.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
