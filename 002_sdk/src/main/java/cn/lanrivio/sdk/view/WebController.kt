/*
 * Layout that inflates its bottom-bar content into itself and exposes the padding of the inner
 * container found there. The container reference is set right after inflation, so the padding
 * methods work from construction on.
 */
package cn.lanrivio.sdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import cn.lanrivio.sdk.R

class WebController @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private lateinit var layoutMain: ConstraintLayout

    init {
        // attachToRoot true makes the inflated views children of this layout, and findViews relies
        // on that to find the container.
        LayoutInflater.from(context).inflate(R.layout.layout_bingo_web_bottom_bar, this, true)
        findViews()
    }

    private fun findViews() {
        layoutMain = findViewById(R.id.bingo_layout_main)
    }

    fun setContainerPadding(left: Int, top: Int, right: Int, bottom: Int) {
        layoutMain.setPadding(left, top, right, bottom)
    }

    /**
     * Returned in left, top, right, bottom order, the same order setContainerPadding takes.
     */
    fun getContainerPadding(): IntArray {
        return intArrayOf(
            layoutMain.paddingLeft,
            layoutMain.paddingTop,
            layoutMain.paddingRight,
            layoutMain.paddingBottom
        )
    }
}
