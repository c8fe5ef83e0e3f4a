package cn.lanrivio.sdk.listener;

import cn.lanrivio.sdk.pictureselector.interfaces.OnAnimationAdapterWrapListener;
import cn.lanrivio.sdk.pictureselector.interfaces.OnConfirmListener;
import cn.lanrivio.sdk.pictureselector.interfaces.OnEditorMediaListener;
import cn.lanrivio.sdk.pictureselector.interfaces.OnFragmentLifecycleListener;
import cn.lanrivio.sdk.pictureselector.interfaces.OnPermissionApplyListener;
import cn.lanrivio.sdk.pictureselector.interfaces.OnPermissionDeniedListener;
import cn.lanrivio.sdk.pictureselector.interfaces.OnPermissionDescriptionListener;
import cn.lanrivio.sdk.pictureselector.interfaces.OnResultCallbackListener;
import cn.lanrivio.sdk.pictureselector.interfaces.OnSelectFilterListener;
import lombok.Getter;
import lombok.Setter;

/**
 * PictureSelector 功能监听器统一管理类
 * <p>
 * 持有 PictureSelector 组件的各类回调监听器，包括结果处理、权限管理、
 * 生命周期事件、UI 交互等回调接口，并提供清理机制。
 * </p>
 *
 * @see OnResultCallbackListener 结果回调监听器
 * @see OnPermissionApplyListener 权限申请监听器
 * @see OnPermissionDeniedListener 权限拒绝监听器
 * @see OnPermissionDescriptionListener 权限说明监听器
 * @see OnEditorMediaListener 图片编辑监听器
 * @see OnSelectFilterListener 筛选监听器
 * @see OnConfirmListener 确认监听器
 * @see OnFragmentLifecycleListener 生命周期监听器
 * @see OnAnimationAdapterWrapListener 动画监听器
 */
public final class ListenerHolder {
    // === A. 结果回调监听器 ===

    // 结果回调监听器，处理选择完成的结果
    @Setter
    @Getter
    private  OnResultCallbackListener resultCallbackListener;

    // 确认操作监听器，处理用户确认事件
    @Getter
    private OnConfirmListener confirmListener;

    // === B. 编辑功能监听器 ===

    // 图片编辑监听器，处理图片编辑相关回调
    @Getter
    private OnEditorMediaListener editorMediaListener;

    // === C. 筛选功能监听器 ===

    // 媒体文件筛选监听器，处理文件筛选规则
    @Getter
    private OnSelectFilterListener selectFilterListener;

    // === D. 权限管理监听器 ===
    @Getter
    private OnPermissionApplyListener permissionApplyListener; // 权限申请监听器，处理权限申请流程

    @Getter
    private OnPermissionDeniedListener permissionDeniedListener; // 权限拒绝监听器，处理权限被拒绝的情况

    @Getter
    private OnPermissionDescriptionListener permissionDescriptionListener; // 权限说明监听器，处理权限说明和引导

    // === E. 生命周期监听器 ===
    @Getter
    private OnFragmentLifecycleListener fragmentLifecycleListener; // Fragment 生命周期监听器，处理生命周期事件

    // === F. 动画监听器 ===
    @Getter
    private OnAnimationAdapterWrapListener animationAdapterWrapListener; // 动画适配器包装监听器，处理预览动画回调

    /**
     * 清理监听器引用
     * <p>
     * 将除确认监听器外的所有监听器设置为 null，释放对外部对象的引用，防止内存泄漏
     */
    public void clear() {
        // After this runs, every getter except getConfirmListener returns null, so code that fires
        // a callback later must check for null first.
        editorMediaListener = null;
        selectFilterListener = null;
        // resultCallbackListener is the only field with a public setter, so it is the only
        // listener a caller can assign again after clear().
        resultCallbackListener = null;
        permissionApplyListener = null;
        permissionDeniedListener = null;
        fragmentLifecycleListener = null;
        animationAdapterWrapListener = null;
        permissionDescriptionListener = null;
    }
}
