/*
 * What an SDK fragment asks of the activity that hosts it (BingoSurfaceActivity, BingoSupportActivity):
 * show another fragment in the same container, or go back. The 002 files call it FragmentListener.
 */
package cn.lanrivio.sdk.navigation

import android.os.Bundle
import cn.lanrivio.sdk.bind.BaseFragment

interface NavigationController {
    fun replaceFragment(
        fragment: BaseFragment, args: Bundle?, addToBack: Boolean, tag: String?,
        mEnterAnimResId: Int = 0, mExitAnimResId: Int = 0, mPopEnterResId: Int = 0, mPopExitResId: Int = 0
    )

    fun popBackStack()
}
