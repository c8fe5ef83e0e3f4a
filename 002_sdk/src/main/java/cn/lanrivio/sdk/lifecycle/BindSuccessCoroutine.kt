/*
 * Shows the bind-success toast, suspends 500 ms, then finishes the host Activity; requireContext
 * and requireActivity need the fragment still attached.
 */
package cn.lanrivio.sdk.lifecycle

import android.widget.Toast
import cn.lanrivio.sdk.R
import kotlinx.coroutines.delay

/**
 * 成功路径的挂起体：展示成功 Toast、短延时、然后结束 Activity。
 */
internal suspend fun BindThirdPartyFragment.runSuspend() {
    Toast.makeText(
        requireContext(), R.string.text_bingo_bind_success,
        Toast.LENGTH_SHORT
    ).show()
    delay(500)
    requireActivity().finish()
}
