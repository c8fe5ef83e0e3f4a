package cn.lanrivio.sdk.dialog;

/**
 * Drag callbacks of the floating ball: one while it is dragged, one when the drag ends.
 */
public interface CloseListener {
    void onDrag();

    void onDismiss();
}
