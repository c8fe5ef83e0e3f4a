/*
 * One-method callback, so a Java lambda can implement it; onResult receives a LoginOutcome.
 */
package cn.lanrivio.sdk.ads;

public interface LoginResultHandler {

    void onResult(LoginOutcome loginOutcome);
}
