/*
 * The video viewer's player: a TextureView that plays a URL through android.media.MediaPlayer and
 * reports to the IMediaPlayer listeners. setDataSource starts preparing at once; OnPreparedListener
 * tells when playback can start. Calls that need a prepared player do nothing before that.
 */
package cn.lanrivio.sdk.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import cn.lanrivio.sdk.util.LogHelper

class VideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextureView(context, attrs), IMediaPlayer, TextureView.SurfaceTextureListener {

    /**
     * Stays null until initPlayer or the first setDataSource, and becomes null again after
     * release.
     */
    private var player: MediaPlayer? = null
    /**
     * Kept so that a player created after the texture became available still gets it at creation,
     * while one created earlier gets it in onSurfaceTextureAvailable.
     */
    private var surface: Surface? = null
    /**
     * Gates start, seekTo, position and duration. It is set by the prepared callback or by
     * prepare(), and cleared on error, stop, reset and release.
     */
    private var isPrepared = false
    private var isMuted = false
    private var sourceWidth = 0
    private var sourceHeight = 0

    private var onPreparedListener: IMediaPlayer.OnPreparedListener? = null
    private var onCompletionListener: IMediaPlayer.OnCompletionListener? = null
    private var onErrorListener: IMediaPlayer.OnErrorListener? = null
    private var onInfoListener: IMediaPlayer.OnInfoListener? = null
    private var onVideoSizeChangedListener: IMediaPlayer.OnVideoSizeChangedListener? = null
    /**
     * A plain function type rather than an IMediaPlayer listener, set only through this class's
     * own setter.
     */
    private var onBufferingUpdateListener: ((IMediaPlayer?, Int) -> Unit)? = null

    init {
        // Registers itself for the surface callbacks that attach and detach the player's output.
        surfaceTextureListener = this
    }

    /** Creates a new MediaPlayer, releasing the one before. */
    fun initPlayer() {
        // Releasing first means a second initPlayer does not leave the earlier MediaPlayer holding
        // its resources; it also clears isPrepared.
        release()
        player = MediaPlayer().apply {
            setOnPreparedListener {
                isPrepared = true
                onPreparedListener?.onPrepared(this@VideoPlayer)
            }
            setOnCompletionListener { onCompletionListener?.onCompletion(this@VideoPlayer) }
            setOnErrorListener { _, what, extra ->
                isPrepared = false
                // Returning false, which also happens when no listener is set, makes MediaPlayer
                // call the completion listener after the error.
                onErrorListener?.onError(this@VideoPlayer, what, extra) ?: false
            }
            setOnInfoListener { _, what, extra -> onInfoListener?.onInfo(this@VideoPlayer, what, extra) ?: false }
            setOnBufferingUpdateListener { _, percent -> onBufferingUpdateListener?.invoke(this@VideoPlayer, percent) }
            setOnVideoSizeChangedListener { _, width, height ->
                sourceWidth = width
                sourceHeight = height
                // The new size feeds onMeasure, which refits the view to the video's aspect ratio.
                requestLayout()
                onVideoSizeChangedListener?.onVideoSizeChanged(this@VideoPlayer, width, height)
            }
            surface?.let { setSurface(it) }
        }
    }

    override fun setDataSource(context: Context, url: String, isMuted: Boolean) {
        // The player is created on demand. MediaPlayer throws when a data source is set twice
        // without reset, and that exception lands in the catch below.
        val mp = player ?: run { initPlayer(); player!! }
        this.isMuted = isMuted
        try {
            mp.setDataSource(context, Uri.parse(url))
            // isMuted is stored and the volume applied before preparing, so playback starts at the
            // chosen volume.
            applyVolume(mp)
            mp.prepareAsync()
        } catch (e: Exception) {
            LogHelper.e("VideoPlayer setDataSource failed: ${e.message}")
            // Every failure is reported with the same what/extra pair, whatever the exception was.
            onErrorListener?.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        }
    }

    fun setMuted(muted: Boolean) {
        isMuted = muted
        player?.let { applyVolume(it) }
    }

    private fun applyVolume(mp: MediaPlayer) {
        val volume = if (isMuted) 0f else 1f
        mp.setVolume(volume, volume)
    }

    override fun prepare() {
        // This prepares synchronously and blocks the calling thread; isPrepared is set only if a
        // player existed.
        player?.prepare()
        isPrepared = player != null
    }

    override fun prepareAsync() {
        // Unlike prepare, this leaves isPrepared alone; the prepared callback sets it later.
        player?.prepareAsync()
    }

    override fun start() {
        if (isPrepared) player?.start()
    }

    fun resume() {
        start()
    }

    override fun pause() {
        // Goes through isPlaying, so pausing an unprepared player does nothing.
        if (isPlaying()) player?.pause()
    }

    override fun isPlaying(): Boolean = isPrepared && player?.isPlaying == true

    override fun stop() {
        if (isPrepared) player?.stop()
        // After stop, start does nothing until prepare or prepareAsync runs again.
        isPrepared = false
    }

    override fun reset() {
        player?.reset()
        isPrepared = false
    }

    override fun release() {
        player?.release()
        player = null
        isPrepared = false
    }

    /**
     * Reads 0 before preparation rather than querying MediaPlayer in a state where it is not
     * valid.
     */
    override fun getCurrentPosition(): Long = if (isPrepared) player?.currentPosition?.toLong() ?: 0L else 0L

    override fun getDuration(): Long = if (isPrepared) player?.duration?.toLong() ?: 0L else 0L

    override fun seekTo(msec: Int) {
        if (isPrepared) player?.seekTo(msec)
    }

    override fun setOnInfoListener(listener: IMediaPlayer.OnInfoListener?) {
        onInfoListener = listener
    }

    override fun setOnErrorListener(listener: IMediaPlayer.OnErrorListener?) {
        onErrorListener = listener
    }

    override fun setOnPreparedListener(listener: IMediaPlayer.OnPreparedListener?) {
        onPreparedListener = listener
    }

    override fun setOnCompletionListener(listener: IMediaPlayer.OnCompletionListener?) {
        onCompletionListener = listener
    }

    override fun setOnVideoSizeChangedListener(listener: IMediaPlayer.OnVideoSizeChangedListener?) {
        onVideoSizeChangedListener = listener
    }

    fun setOnBufferingUpdateListener(listener: ((IMediaPlayer?, Int) -> Unit)?) {
        onBufferingUpdateListener = listener
    }

    // Keeps the video's aspect ratio inside the space the parent gives.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        var height = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        if (sourceWidth > 0 && sourceHeight > 0) {
            // Comparing with Long products keeps large sizes from overflowing Int. Example: with
            // 1080x1920 of space and a 1920x1080 video, 1,166,400 is not greater than 3,686,400,
            // so height becomes 1080*1080/1920 = 607 (integer division).
            if (width.toLong() * sourceHeight > height.toLong() * sourceWidth) {
                width = height * sourceWidth / sourceHeight
            } else {
                height = width * sourceHeight / sourceWidth
            }
        }
        setMeasuredDimension(width, height)
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture).also { player?.setSurface(it) }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // The player is detached before the surface is released; returning true lets TextureView
        // release the SurfaceTexture itself.
        player?.setSurface(null)
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
