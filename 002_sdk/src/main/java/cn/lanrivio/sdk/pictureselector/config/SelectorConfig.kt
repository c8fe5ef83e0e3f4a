/*
 * Settings of one opening of the picture selector (media type, limits, image engine, styles) and
 * the listeners that receive its result.
 */
package cn.lanrivio.sdk.pictureselector.config

import cn.lanrivio.sdk.config.Config
import cn.lanrivio.sdk.imageloader.ImageLoader
import cn.lanrivio.sdk.listener.ListenerHolder
import cn.lanrivio.sdk.picker2.MediaType
import cn.lanrivio.sdk.style.AnimationStyle
import cn.lanrivio.sdk.style.TitleBarStyle

class SelectorConfig : Config {
    var mediaType: MediaType = MediaType.ALL
    // images and videos together
    var maxSelectNum: Int = 9
    var maxVideoSelectNum: Int = 9
    // whether images and videos may be picked together
    var isWithVideoImage: Boolean = true
    // bytes; 0 = no limit
    var maxVideoSize: Long = 0
    var imageEngine: ImageLoader? = null
    var animationStyle: AnimationStyle = AnimationStyle()
    var titleBarStyle: TitleBarStyle = TitleBarStyle()
    // true: the result goes back as an Activity result instead of to the listener
    var isActivityResult: Boolean = false
    val listenerInfo: ListenerHolder = ListenerHolder()
}
