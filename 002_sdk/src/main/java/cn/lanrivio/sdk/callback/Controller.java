/*
 * Two-method contract for anything that can be started and stopped.
 */
package cn.lanrivio.sdk.callback;

public interface Controller{
    void start();
    void stop();
}
