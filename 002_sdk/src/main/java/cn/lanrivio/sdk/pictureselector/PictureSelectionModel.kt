/*
 * The settings of one picture selector opening; each setter returns this, forResult opens the
 * picker screen (picker.PictureSelectorActivity).
 */
package cn.lanrivio.sdk.pictureselector

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import cn.lanrivio.sdk.engine.ImageEngine
import cn.lanrivio.sdk.picker.PictureSelectorActivity
import cn.lanrivio.sdk.picker2.MediaType
import cn.lanrivio.sdk.pictureselector.config.SelectorConfig
import cn.lanrivio.sdk.pictureselector.entity.LocalMedia
import cn.lanrivio.sdk.pictureselector.interfaces.OnResultCallbackListener
import cn.lanrivio.sdk.session.SelectorSession
import cn.lanrivio.sdk.style.AnimationStyle
import cn.lanrivio.sdk.style.TitleBarStyle

/**
 * The activity is only used at forResult, to start the picker screen and set its enter animation;
 * the setters before that only change config.
 */
class PictureSelectionModel(private val activity: FragmentActivity, private val mediaType: MediaType) {

    /**
     * The config starts with the media type passed to openGallery, so it holds even when
     * setSelectorConfig is never called.
     */
    private var config = SelectorConfig().also { it.mediaType = mediaType }

    // Adopts the given config; the gallery's media type stays.
    fun setSelectorConfig(selectorConfig: SelectorConfig): PictureSelectionModel {
        selectorConfig.mediaType = mediaType
        // The old config is dropped, along with whatever the setters already put in it, so call
        // this before the other setters.
        config = selectorConfig
        return this
    }

    fun setImageEngine(engine: Class<out ImageEngine>): PictureSelectionModel {
        // Reflection needs a constructor with no parameters; without one, getDeclaredConstructor
        // throws NoSuchMethodException here.
        config.imageEngine = engine.getDeclaredConstructor().newInstance()
        return this
    }

    fun setAnimationStyle(animationStyle: AnimationStyle): PictureSelectionModel {
        config.animationStyle = animationStyle
        return this
    }

    // bytes; larger videos cannot be picked
    fun setMaxVideoSize(maxVideoSize: Long): PictureSelectionModel {
        config.maxVideoSize = maxVideoSize
        return this
    }

    fun setSelectNum(maxSelectNum: Int, maxVideoSelectNum: Int, isWithVideoImage: Boolean): PictureSelectionModel {
        config.maxSelectNum = maxSelectNum
        config.maxVideoSelectNum = maxVideoSelectNum
        config.isWithVideoImage = isWithVideoImage
        return this
    }

    fun setTitleBar(titleBarStyle: TitleBarStyle): PictureSelectionModel {
        config.titleBarStyle = titleBarStyle
        return this
    }

    /**
     * The listener goes on the config before open, which makes a new session holding this config
     * and an empty selected list, replacing any session held before.
     */
    fun forResult(listener: OnResultCallbackListener<LocalMedia>) {
        config.listenerInfo.resultCallbackListener = listener
        SelectorSession.instance.open(config)
        activity.startActivity(Intent(activity, PictureSelectorActivity::class.java))
        // This must directly follow startActivity to animate the screen just started; 0 means the
        // calling screen gets no exit animation.
        activity.overridePendingTransition(config.animationStyle.enterAnimation, 0)
    }
}
