/*
 * Hands the picked media back to whoever opened the picker, then closes it. When the config asks
 * for an activity result, the list is copied into an ArrayList extra and set with RESULT_OK.
 * Otherwise the configured callback, if one is set, receives the list. Navigation is skipped once
 * state is saved, and the session is released in every case.
 */
package cn.lanrivio.sdk.picker

import android.app.Activity
import android.content.Intent

import cn.lanrivio.sdk.pictureselector.entity.LocalMedia
import cn.lanrivio.sdk.session.SelectorSession

/**
 * 回传选择结果，并关闭选择页面
 */
internal fun PictureSelectorFragment.deliverResult(list: MutableList<LocalMedia>) {
    if (getConfig().isActivityResult) {
        Intent().let {
            val result = ArrayList<LocalMedia>()
            result.addAll(list)
            it.putParcelableArrayListExtra("extra_result_media", result)
            requireActivity().setResult(Activity.RESULT_OK, it)
        }
    } else {
        getConfig().listenerInfo.getResultCallbackListener()?.onResult(list)
    }
    if (!isStateSaved) {
        if (shouldFinishActivity()) {
            requireActivity().finish()
        } else {
            // One pop per picker fragment is queued, so the caller's own fragments stay.
            for (f in requireActivity().supportFragmentManager.fragments) {
                if (f is PictureSelectorFragment) requireActivity().supportFragmentManager.popBackStack()
            }
        }
    }
    SelectorSession.instance.release()
}
