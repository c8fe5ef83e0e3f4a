/*
 * Receives the picker's outcome: the picked media on confirm, onCancel when the user leaves
 * without confirming.
 */
package cn.lanrivio.sdk.pictureselector.interfaces;

import java.util.List;

public interface OnResultCallbackListener<T> {
    void onResult(List<T> result);

    void onCancel();
}
