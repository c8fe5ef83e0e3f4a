/*
 * Starts BingoSupportActivity to host a fragment chosen by scenario name. The UIConfiguration is
 * not put in the intent. It is stored in ContextProvider.uiConfigurations under the current time
 * in milliseconds, as a string, and only that key and the FragmentType name go in the extras for
 * the activity to read.
 */
package cn.lanrivio.sdk.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import cn.lanrivio.sdk.activity.BingoSupportActivity
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.LogHelper

class FragmentRouter(private val context: Context) {

    /**
     * 场景 -> Fragment 映射
     */
    private val fragmentsByScenario: Map<String, FragmentType> = mapOf(
        // Fragment 类场景
        "full_screen_web" to FragmentType.FULL_SCREEN_WEB,
        "full_screen_web_pay" to FragmentType.FULL_SCREEN_WEB_PAY,
        "account_bind_third_party" to FragmentType.ACCOUNT_BIND_THIRD_PARTY,
        "main_login" to FragmentType.FRAGMENT_MAIN_LOGIN,
        "full_image_viewer" to FragmentType.FRAGMENT_FULL_IMAGE_VIEWER,
        "full_video_viewer" to FragmentType.FRAGMENT_FULL_VIDEO_VIEWER,
    )

    /**
     * 启动 Fragment 所需的通用 extra
     */
    private fun putFragmentExtras(configuration: UIConfiguration, fragmentType: FragmentType, intent: Intent) {
        val timestamp = System.currentTimeMillis().toString()
        ContextProvider.uiConfigurations.put(timestamp, configuration)
        intent.apply {
            putExtra("fragment_type", fragmentType.name)
            putExtra("fragment_configuration", timestamp)
        }
    }

    /**
     * 通过 BingoSupportActivity 打开 Fragment
     */
    fun openFragment(scenario: String, configuration: UIConfiguration) {
        val fragmentType = fragmentsByScenario[scenario]

        // An unknown scenario only logs an error: nothing is started and no configuration is
        // stored.
        if (fragmentType != null) {
            val startEnterAnim = configuration.activityConfiguration.startEnterAnimResId
            val startExitAnim = configuration.activityConfiguration.startExitAnimResId
            val fragmentIntent = Intent(context, BingoSupportActivity::class.java).apply {
                // Starting an activity from a context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK. The transition override likewise applies only to an
                // Activity and is called right after startActivity, as the platform expects.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            putFragmentExtras(configuration, fragmentType, fragmentIntent)
            context.startActivity(fragmentIntent)
            if (context is Activity) {
                context.overridePendingTransition(startEnterAnim, startExitAnim)
            }
        } else {
            LogHelper.e("No fragment found for scenario: $scenario, check if the scenario is configured in scenarioFragment")
        }
    }
}
