/*
 * Opens BingoSurfaceActivity for a named scenario. The scenario is looked up in SurfaceRegistry,
 * and the UIConfiguration is parked in ContextProvider's surface configuration map under a timestamp key.
 * Only that key and the fragment name travel in the Intent. Unknown scenarios are logged and
 * nothing starts.
 */
package cn.lanrivio.sdk.surface

import cn.lanrivio.sdk.dialog.FragmentType
import cn.lanrivio.sdk.dialog.UIConfiguration
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.AnimRes
import cn.lanrivio.sdk.activity.BingoSurfaceActivity
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper

class SurfaceLauncher(private val context: Context) {

    private fun putLaunchExtras(configuration: UIConfiguration, fragment: FragmentType, intent: Intent) {
        // The current time in milliseconds, as a string, is both the map key and the value of the
        // fragment_configuration extra.
        val timestamp = System.currentTimeMillis().toString()
        ContextProvider.uiConfigurations.put(timestamp, configuration)
        intent.putExtra("fragment_type", fragment.name)
        intent.putExtra("fragment_configuration", timestamp)
    }

    fun launch(scenario: String, configuration: UIConfiguration) {
        val fragment = SurfaceRegistry.findFragment(scenario)
        if (fragment != null) {
            // 解析动画资源（纯逻辑，无 Android API）
            val anim = SurfaceAnimationResolver.resolve(configuration)
            launch(context, anim.enterAnimResId, anim.exitAnimResId) { intent -> putLaunchExtras(configuration, fragment, intent) }
        } else {
            LogHelper.e("No surface fragment found for scenario: $scenario, check SurfaceLauncher configuration")
        }

    }

    /**
     * 启动 [BingoSurfaceActivity]，在可选的 lambda 中配置额外的 Intent extras。
     */
    private fun launch(
        context: Context,
        @AnimRes enterAnimResId: Int,
        @AnimRes exitAnimResId: Int,
        putExtra: ((Intent) -> Unit)? = null
    ) {
        val intent = Intent(context, BingoSurfaceActivity::class.java).apply {
            // 非 Activity 上下文需要此 flag
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            putExtra?.invoke(this)
        }
        context.startActivity(intent)
        // The transition is overridden only for an Activity caller; with the (0, 0) pair from
        // SurfaceAnimationResolver this requests no animation.
        if (context is Activity) {
            context.overridePendingTransition(
                enterAnimResId,
                exitAnimResId
            )
        }
    }
}
