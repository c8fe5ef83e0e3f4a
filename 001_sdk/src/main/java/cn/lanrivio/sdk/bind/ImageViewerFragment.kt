/*
 * Shows one image full screen from the "url" argument and lets the user save it. onViewCreated
 * binds views before loading, because Glide draws into ivImage. A missing or empty URL shows a
 * toast and closes the host activity instead. Tapping the image or the root layout finishes the
 * activity. The save button passes imageUrl to ImageSaver and reports each ImageSaveResult in a toast;
 * below Android 10 it first asks for the storage permission the public Pictures folder needs.
 * Inset padding goes on the root layout, whose reference is dropped in onDestroyView.
 */
package cn.lanrivio.sdk.bind

import android.Manifest
import android.os.Bundle
import android.view.Surface
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.Insets
import androidx.lifecycle.lifecycleScope
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.ads.ImageSaver
import cn.lanrivio.sdk.ads.SdkFeatureGate
import cn.lanrivio.sdk.ads.ImageSaveResult
import cn.lanrivio.sdk.click.ThrottledClickListener
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.PermissionHelper
import cn.lanrivio.sdk.util.PermissionHelper.hasPermission
import cn.lanrivio.sdk.view.RoundedConstraintLayout
import com.bumptech.glide.Glide
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

public class ImageViewerFragment(bundle: Bundle? = null) : BaseFragment(bundle) {
    /**
     * Assigned only when a non-empty URL arrives in the arguments; empty until then.
     */
    private var imageUrl: String = ""

    private var rootLayout: RoundedConstraintLayout? = null
    private lateinit var ivImage: AppCompatImageView

    private lateinit var tvSaveImage: TextView

    private val storagePermissionLauncher = PermissionHelper.preparePermissionLauncher(this) { result ->
        if (result is PermissionHelper.PermissionResult.Granted) {
            saveImage()
        } else {
            Toast.makeText(
                requireActivity(),
                R.string.text_bingo_save_image_permission_denied,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override val layoutId: Int
        get() = R.layout.fragment_bingo_fullscreen_image_viewer

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        loadImage()
    }

    /**
     * The missing-bundle branch and the null-or-empty URL branch behave the same: toast, wait 200
     * ms, then finish the activity. They run in lifecycleScope, so the coroutine is cancelled
     * along with the fragment's lifecycle.
     */
    private fun loadImage() {
        arguments?.let {
            val url = it.getString("url")
            if (!url.isNullOrEmpty()) {
                imageUrl = url
                Glide.with(requireActivity()).load(url).into(ivImage)
            } else {
                lifecycleScope.launch {
                    Toast.makeText(
                        requireActivity(),
                        R.string.text_bingo_empty_image_url,
                        Toast.LENGTH_SHORT
                    ).show()
                    delay(200.milliseconds)
                    requireActivity().finish()
                }
            }
        } ?: run {
            lifecycleScope.launch {
                Toast.makeText(
                    requireActivity(),
                    R.string.text_bingo_empty_image_url,
                    Toast.LENGTH_SHORT
                ).show()
                delay(200.milliseconds)
                requireActivity().finish()
            }
        }
    }

    private fun bindViews(rootView: View) {
        rootLayout = rootView.findViewById(R.id.bingo_layout_main)

        ivImage = rootView.findViewById(R.id.iv_image)
        ivImage.setOnClickListener(object : ThrottledClickListener() {
            override fun onClicked(v: View) {
                requireActivity().finish()
            }
        })
        // The root layout is nullable, so its click handler and inset padding are skipped when the
        // id is not found.
        rootLayout?.setOnClickListener(object : ThrottledClickListener() {
            override fun onClicked(v: View) {
                requireActivity().finish()
            }
        })

        tvSaveImage = rootView.findViewById(R.id.tv_save_image)
        tvSaveImage.setOnClickListener(object : ThrottledClickListener() {
            override fun onClicked(v: View) {
                if (!SdkFeatureGate.isAtLeastQ() &&
                    !requireContext().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ) {
                    PermissionHelper.launchPermissionsAsync(
                        this@ImageViewerFragment, storagePermissionLauncher,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                } else {
                    saveImage()
                }
            }
        })
    }

    private fun saveImage() {
        // Launched in the SDK-wide scope rather than the fragment's lifecycleScope, so the save is
        // not cancelled by this fragment's lifecycle; the toasts use the application context, which
        // outlives the screen.
        val context = requireContext().applicationContext
        ContextProvider.sessionState.scope.launch {
            when (val result = ImageSaver.saveImageToGallery(imageUrl)) {
                is ImageSaveResult.Success -> {
                    val text =
                        context.getString(R.string.text_bingo_save_image_success, result.path)
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                }
                is ImageSaveResult.Failure -> {
                    // A null failure message is formatted as an empty string.
                    val text = context.getString(
                        R.string.text_bingo_save_image_failed,
                        result.error ?: ""
                    )
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                }
                // Empty carries no message, so a fixed string resource is shown with a short
                // duration.
                ImageSaveResult.Empty -> {
                    Toast.makeText(
                        context,
                        R.string.text_bingo_invalid_image_url,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    override fun applyWindowInsets(insets: Insets, isLandscape: Boolean, rotation: Int) {
        val hasNotch = DeviceUtil.hasNotch(requireActivity())
        // The special case applies only in landscape, with rotation equal to ROTATION_90, on a
        // device DeviceUtil reports as notched. Then the top inset pads both left and top, and the
        // left inset pads the right. Otherwise each inset pads its own edge.
        if (isLandscape && rotation == Surface.ROTATION_90 && hasNotch) {
            rootLayout?.setPadding(insets.top, insets.top, insets.left, insets.bottom)
        } else {
            rootLayout?.setPadding(insets.left, insets.top, insets.right, insets.bottom)
        }
    }

    override fun onDestroyView() {
        rootLayout = null
        super.onDestroyView()
    }

    public companion object {
        /**
         * The bundle is expected to carry the "url" key.
         */
        public fun newInstance(bundle: Bundle?): ImageViewerFragment {
            return ImageViewerFragment(bundle)
        }
    }
}
