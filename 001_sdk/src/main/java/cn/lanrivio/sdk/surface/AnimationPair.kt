/*
 * The enter and exit animation ids that SurfaceLauncher hands to overridePendingTransition.
 */
package cn.lanrivio.sdk.surface

import androidx.annotation.AnimRes

data class AnimationPair(@AnimRes val enterAnimResId: Int, @AnimRes val exitAnimResId: Int)
