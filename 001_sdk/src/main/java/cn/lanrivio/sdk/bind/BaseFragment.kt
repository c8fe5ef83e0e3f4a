/*
 * Common base for the SDK's fragments. Subclasses supply a layout and handle window insets. The
 * base copies an optional bundle into arguments and inflates the layout without attaching it to
 * the container. It holds the host as a NavigationController only between attach and detach.
 */
package cn.lanrivio.sdk.bind

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.graphics.Insets
import androidx.fragment.app.Fragment
import cn.lanrivio.sdk.ads.UserSessionManager
import cn.lanrivio.sdk.model.UserModel
import cn.lanrivio.sdk.navigation.NavigationController

public abstract class BaseFragment(bundle: Bundle?) : Fragment() {
    public var listener: NavigationController? = null
        private set
    public open val isCancelable: Boolean
        get() = false

    public open val isTransparentBackground: Boolean
        get() = false

    @get:LayoutRes
    public abstract val layoutId: Int

    init {
        bundle?.let {
            arguments = it
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutId, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? NavigationController)?.let { this.listener = it }
    }

    override fun onDetach() {
        // Cleared before super so that no reference to the host outlives detachment.
        listener = null
        super.onDetach()
    }

    public abstract fun applyWindowInsets(insets: Insets, isLandscape: Boolean, rotation: Int)

    /**
     * Each call hands the model to a newly created UserSessionManager's onLoginSuccess.
     */
    public fun persistUser(userModel: UserModel) {
        UserSessionManager().onLoginSuccess(userModel)
    }
}
