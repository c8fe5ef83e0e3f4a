/*
 * Shows one remote image full screen, loaded with Glide from the "url" argument, and lets the user
 * close it or save it to the gallery. onViewCreated binds the views before loading, because
 * loadImage writes into ivImage. A missing bundle or empty url shows a toast and finishes the
 * Activity after 200 ms. Tapping the image or the root layout finishes the Activity, while the
 * save label passes imageUrl to ImageSaver and reports the result in a toast. Window insets become
 * padding on the root layout.
 */
package cn.lanrivio.sdk.lifecycle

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
import cn.lanrivio.sdk.ads.ImageSaveResult
import cn.lanrivio.sdk.bind.BaseFragment
import cn.lanrivio.sdk.click.ThrottledClickListener
import cn.lanrivio.sdk.session2.ContextProvider
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.view.RoundedConstraintLayout
import com.bumptech.glide.Glide
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Created by newInstance; the no-argument constructor is the one the fragment manager uses when
 * it restores the screen.
 */
class BingoFullscreenImageFragment(
    bundle: Bundle? = null
) : BaseFragment(bundle) {

    private lateinit var ivImage: AppCompatImageView
    private lateinit var tvSaveImage: TextView
    /**
     * Nullable so onDestroyView can drop the view reference; every later use goes through ?. and
     * does nothing once it is null.
     */
    private var rootLayout: RoundedConstraintLayout? = null
    /**
     * Assigned only after loadImage finds a non-empty url (empty until then); saveImage reads it.
     */
    private var imageUrl: String = ""

    private fun loadImage() {
        val arguments = arguments
        // Both early exits launch in lifecycleScope, so the pending toast and finish are cancelled
        // if the fragment's lifecycle is destroyed first.
        if (arguments == null) {
            lifecycleScope.launch {
                Toast.makeText(
                    requireActivity(),
                    R.string.text_bingo_empty_image_url,
                    Toast.LENGTH_SHORT
                ).show()
                delay(200)
                requireActivity().finish()
            }
            return
        }
        val url = arguments.getString("url")
        // isNullOrEmpty covers both a missing key and an empty value; a string of spaces still
        // passes and goes to Glide.
        if (url.isNullOrEmpty()) {
            lifecycleScope.launch {
                Toast.makeText(
                    requireActivity(),
                    R.string.text_bingo_empty_image_url,
                    Toast.LENGTH_SHORT
                ).show()
                delay(200)
                requireActivity().finish()
            }
            return
        }
        imageUrl = url
        val requestBuilder = Glide.with(requireActivity()).load(url)
        // Glide.with(requireActivity()) ties the request to the Activity's lifecycle rather than
        // the fragment's.
        requestBuilder.into(ivImage)
    }

    override val layoutId: Int
        get() = R.layout.fragment_bingo_fullscreen_image_viewer

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        loadImage()
    }

    private fun bindViews(view: View) {
        rootLayout = view.findViewById(R.id.bingo_layout_main)
        ivImage = view.findViewById(R.id.iv_image)
        tvSaveImage = view.findViewById(R.id.tv_save_image)
        // All three listeners go through ThrottledClickListener and override onClicked, not
        // onClick.
        ivImage.setOnClickListener(object : ThrottledClickListener() {
            public override fun onClicked(v: View) {
                requireActivity().finish()
            }
        })
        rootLayout?.setOnClickListener(object : ThrottledClickListener() {
            public override fun onClicked(v: View) {
                requireActivity().finish()
            }
        })
        tvSaveImage.setOnClickListener(object : ThrottledClickListener() {
            public override fun onClicked(v: View) {
                saveImage()
            }
        })
    }

    private fun saveImage() {
        // Runs in the session scope from ContextProvider, not the fragment's lifecycleScope; the
        // toasts use the application context, which outlives the screen.
        val context = requireContext().applicationContext
        ContextProvider.sessionState.scope.launch {
            when (val result = ImageSaver.saveImageToGallery(
                imageUrl
            )) {
                // Empty gives a short invalid-url toast; Failure and Success give long toasts,
                // formatted with the error text or with the saved path.
                ImageSaveResult.Empty -> {
                    Toast.makeText(
                        context, R.string.text_bingo_invalid_image_url,
                        Toast.LENGTH_SHORT
                    ).show()
                }

                is ImageSaveResult.Failure -> {
                    val error = result.error
                    // A null error still shows the failure message, with nothing filled into its
                    // placeholder.
                    if (error == null) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.text_bingo_save_image_failed, ""),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            context,
                            context.getString(
                                R.string.text_bingo_save_image_failed,
                                error
                            ),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                is ImageSaveResult.Success -> {
                    Toast.makeText(
                        context,
                        context.getString(
                            R.string.text_bingo_save_image_success,
                            result.path
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * rootLayout is cleared before super, so applyWindowInsets calls after the view is gone pad nothing.
     */
    override fun onDestroyView() {
        rootLayout = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance(bundle: Bundle?) = BingoFullscreenImageFragment(bundle)
    }

    override fun applyWindowInsets(insets: Insets, isLandscape: Boolean, rotation: Int) {
        val isNotch = DeviceUtil.hasNotch(requireActivity())
        // The special branch needs all three conditions at once; otherwise each inset pads its own
        // side.
        if (isLandscape && rotation == Surface.ROTATION_90 && isNotch) {
            rootLayout?.let {
                val top = insets.top
                // Pads the left and top with insets.top, the right with insets.left and the bottom
                // with insets.bottom; for example, top 80, left 0 and bottom 40 give padding 80,
                // 80, 0, 40.
                it.setPadding(top, top, insets.left, insets.bottom)
            }
            return
        }
        rootLayout?.setPadding(insets.left, insets.top, insets.right, insets.bottom)
    }
}
