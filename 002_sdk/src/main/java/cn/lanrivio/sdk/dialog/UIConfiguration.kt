/*
 * Bundles optional arguments with activity, window and surface settings for one page, and offers
 * two presets that differ only in the activity's dialog and fullscreen flags.
 */
package cn.lanrivio.sdk.dialog

import android.os.Bundle
import cn.lanrivio.sdk.surface.SurfaceConfiguration

data class UIConfiguration(
    var args: Bundle? = null,
    var activityConfiguration: ActivityConfiguration = ActivityConfiguration.createDefault(),
    var windowConfiguration: WindowConfiguration = WindowConfiguration.createDefault(),
    var surfaceConfiguration: SurfaceConfiguration = SurfaceConfiguration(),
) {
    companion object {
        /**
         * Fullscreen, non-dialog preset that keeps the default screen ratio.
         */
        fun createDefault() = UIConfiguration().apply {
            this.activityConfiguration.isDialog = false
            this.activityConfiguration.isFullscreen = true
        }

        /**
         * Dialog, non-fullscreen preset that stores the caller's ratio object itself, so later
         * edits to it show through.
         */
        fun createWithScreenRatio(screenRatio: ScreenRatio) = UIConfiguration().apply {
            this.activityConfiguration.screenRatio = screenRatio
            this.activityConfiguration.isDialog = true
            this.activityConfiguration.isFullscreen = false
        }
    }
}
