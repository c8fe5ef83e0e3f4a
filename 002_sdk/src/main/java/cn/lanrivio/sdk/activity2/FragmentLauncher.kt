/*
 * Adds a tagged Fragment to a FragmentActivity and pushes it onto the back stack, either into
 * R.id.fragment_container or into the window's content view.
 */
package cn.lanrivio.sdk.activity2

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import cn.lanrivio.sdk.R

object FragmentLauncher {

    // 检查是否可以添加 Fragment
    private fun canAddFragment(activity: FragmentActivity, fragmentTag: String?): Boolean {
        // Skips the add when the activity is gone or a fragment with the same tag already exists,
        // so repeated calls don't stack duplicates.
        return !ActivityAliveChecker.isActivityGone(activity) &&
                activity.supportFragmentManager.findFragmentByTag(fragmentTag) == null
    }

    // 添加 Fragment 到指定容器
    fun addFragment(activity: FragmentActivity, fragmentTag: String?, targetFragment: Fragment) {
        if (canAddFragment(activity, fragmentTag)) {
            // commitAllowingStateLoss lets the commit go through even after the state has been
            // saved, where commit() would throw.
            activity.supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, targetFragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commitAllowingStateLoss()
        }
    }

    // 添加 Fragment 到 android.R.id.content
    fun addFragmentToContent(
        activity: FragmentActivity,
        fragmentTag: String?,
        targetFragment: Fragment
    ) {
        if (canAddFragment(activity, fragmentTag)) {
            activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, targetFragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commitAllowingStateLoss()
        }
    }

}
