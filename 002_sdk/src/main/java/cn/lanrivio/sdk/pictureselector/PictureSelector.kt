/*
 * Entry of the SDK's picture selector: PictureSelector.create(activity).openGallery(type), then the
 * selection model's setters and forResult(listener).
 */
package cn.lanrivio.sdk.pictureselector

import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.picker2.MediaType

class PictureSelector private constructor(private val activity: FragmentActivity) {

    fun openGallery(mediaType: MediaType): PictureSelectionModel = PictureSelectionModel(activity, mediaType)

    companion object {
        @JvmStatic
        fun create(activity: FragmentActivity): PictureSelector = PictureSelector(activity)
    }
}
