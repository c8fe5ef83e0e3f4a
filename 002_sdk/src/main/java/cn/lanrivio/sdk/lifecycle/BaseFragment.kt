/*
 * Inflates the layout a subclass names and holds the host context as its listener while attached,
 * but only if that context implements FragmentListener. Subclasses also supply inset handling.
 */
package cn.lanrivio.sdk.lifecycle

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.fragment.app.Fragment
import cn.lanrivio.sdk.ads.RecyclerCleaner
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.listener.FragmentListener

abstract class BaseFragment(args: Bundle?) : Fragment() {
    init {
        // A null bundle leaves the arguments untouched.
        if (args != null)
            arguments = args
    }

    var listener: FragmentListener? = null
        /**
         * Only onAttach and onDetach change it, so it is null whenever the fragment is detached.
         */
        private set

    fun saveUser(userModel: UserModel) {
        RecyclerCleaner().save(userModel)
    }

    abstract fun getLayoutId(): Int
    abstract fun applyInsets(inset: Insets, isLandscape: Boolean, rotation: Int)
    open fun isTransparent(): Boolean = false

    /**
     * attachToRoot is false because the fragment manager adds the view to the container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,  state: Bundle?
    ): View = inflater.inflate(getLayoutId(), container, false)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentListener)
            listener = context
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }
}
