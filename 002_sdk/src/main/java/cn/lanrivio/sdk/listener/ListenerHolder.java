package cn.lanrivio.sdk.listener;

import cn.lanrivio.sdk.pictureselector.entity.LocalMedia;
import cn.lanrivio.sdk.pictureselector.interfaces.OnResultCallbackListener;
import lombok.Getter;
import lombok.Setter;

/**
 * PictureSelector 功能监听器统一管理类
 * <p>
 * 持有 PictureSelector 组件的结果回调监听器，并提供清理机制。
 * </p>
 *
 * @see OnResultCallbackListener 结果回调监听器
 */
public final class ListenerHolder {
    // === A. 结果回调监听器 ===

    // 结果回调监听器，处理选择完成的结果
    @Setter
    @Getter
    private  OnResultCallbackListener<LocalMedia> resultCallbackListener;

    /**
     * 清理监听器引用
     * <p>
     * 将监听器设置为 null，释放对外部对象的引用，防止内存泄漏
     */
    public void clear() {
        // After this runs, getResultCallbackListener returns null, so code that fires
        // a callback later must check for null first.
        // resultCallbackListener has a public setter, so a caller can assign it again after clear().
        resultCallbackListener = null;
    }
}
