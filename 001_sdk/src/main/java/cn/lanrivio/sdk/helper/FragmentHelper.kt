/*
 * Adds a fragment to an activity only when the activity is still usable and no fragment with the
 * same tag exists, placing it in either the SDK's container view or the window content view.
 */
package cn.lanrivio.sdk.helper

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import cn.lanrivio.sdk.R

object FragmentHelper {
    /**
     * 检查 Activity 仍可用且尚无该标签的 Fragment
     *
     * @param activity 目标Activity
     * @param tag      Fragment标签
     * @return 可以添加时返回true，否则返回false
     */
    private fun hasNoFragment(activity: FragmentActivity, tag: String?): Boolean {
        // Returns false when ContextChecker reports the activity finishing or destroyed; otherwise
        // it returns true only if no fragment carries this tag, so repeat calls do not stack
        // duplicates.
        return if (ContextChecker.isActivityGone(activity)) false else activity.supportFragmentManager.findFragmentByTag(tag) == null
    }

    fun addFragment(activity: FragmentActivity, tag: String?, targetFragment: Fragment) {
        if (hasNoFragment(activity, tag)) {
            // commitAllowingStateLoss lets the add go ahead even after state is saved, though the
            // transaction may be lost on restore; the back-stack entry lets Back remove the
            // fragment.
            activity.supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, targetFragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss()
        }
    }

    fun addFragmentToContent(activity: FragmentActivity, tag: String?, targetFragment: Fragment) {
        if (hasNoFragment(activity, tag)) {
            activity.supportFragmentManager
                .beginTransaction()
                .add(android.R.id.content, targetFragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss()
        }
    }
}
