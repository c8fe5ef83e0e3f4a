/*
 * The state of one rewarded-ad slot in AdManager: not loaded, loading, loaded and ready to show, or failed.
 */
package cn.lanrivio.sdk.state

enum class AdStatus {
    IDLE,
    LOADING,
    READY,
    ERROR
}
