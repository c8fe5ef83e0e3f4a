package cn.lanrivio.sdk.dialog;

/**
 * Page transition callbacks: one when leaving a page, one when entering it.
 */
public interface CloseListener {
    void onPageExit();

    void onPageEnter();
}
