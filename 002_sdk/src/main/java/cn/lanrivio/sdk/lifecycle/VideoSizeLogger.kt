/*
 * Video-size listener that only logs each new size, for example 1920 x 1080, through LogHelper.i;
 * only code in the same module can construct it.
 */
package cn.lanrivio.sdk.lifecycle

import cn.lanrivio.sdk.player.IMediaPlayer
import cn.lanrivio.sdk.util.LogHelper

class VideoSizeLogger internal constructor() : IMediaPlayer.OnVideoSizeChangedListener {
    override fun onVideoSizeChanged(mediaPlayer: IMediaPlayer?, width: Int, height: Int) {
        LogHelper.i("FullScreenVideoViewerFragment onVideoSizeChanged: $width x $height")
    }
}
