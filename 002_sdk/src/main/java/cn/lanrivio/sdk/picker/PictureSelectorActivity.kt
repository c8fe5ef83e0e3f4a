/*
 * Hosts the picture selector screen (PictureSelectorFragment) started by
 * PictureSelectionModel.forResult; plays the configured exit animation when it closes.
 */
package cn.lanrivio.sdk.picker

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.session.SelectorSession

/**
 * Hosts the picker fragment; the fragment closes this activity itself when it sees it is hosted
 * here.
 */
class PictureSelectorActivity : FragmentActivity() {

    private var exitAnimation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate, so it applies to the views created during
        // restore.
        setTheme(R.style.BingoPictureSelectorTheme)
        super.onCreate(savedInstanceState)
        // The exit animation is read now, because the session may already be released by the time
        // finish runs.
        exitAnimation = SelectorSession.instance.session().config.animationStyle.exitAnimation
        // After a recreation the FragmentManager restores the fragment itself, so adding it again
        // would stack a second picker.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, PictureSelectorFragment())
                .commit()
        }
    }

    override fun finish() {
        super.finish()
        // The 0 means the screen underneath gets no enter animation.
        overridePendingTransition(0, exitAnimation)
    }
}
