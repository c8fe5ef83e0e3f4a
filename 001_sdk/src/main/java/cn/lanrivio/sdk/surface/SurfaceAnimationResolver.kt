/*
 * Supplies the enter and exit pair that SurfaceLauncher passes to overridePendingTransition.
 */
package cn.lanrivio.sdk.surface

import cn.lanrivio.sdk.dialog.UIConfiguration
/**
 * 为 [UIConfiguration] 解析启动时使用的 [AnimationPair]。
 *
 * 纯函数，零 Android 框架依赖，无需 Context；当前始终返回无动画 (0, 0)。
 */
internal object SurfaceAnimationResolver {

    fun resolve(configuration: UIConfiguration): AnimationPair {
        return AnimationPair(0,0)
    }
}
