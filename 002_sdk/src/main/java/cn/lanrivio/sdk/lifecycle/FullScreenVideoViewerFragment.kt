/*
 * Plays one video full screen from the "url" fragment argument, with a cover image and a
 * controller bar that fades in and out. onViewCreated runs bindViews, which builds the player and
 * controller views in code, then readVideoUrl, and calls initVideo only if a URL was stored. After
 * that, player callbacks (prepared, info, completion, error) drive the overlays, while isPrepared
 * and isPlayed decide what a tap on the play button does. A main-thread Handler hides the controls
 * after a delay. onDestroyView releases the player and detaches every listener.
 */
package cn.lanrivio.sdk.lifecycle

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.Insets
import androidx.lifecycle.lifecycleScope
import cn.lanrivio.sdk.R
import cn.lanrivio.sdk.bind.BaseFragment
import cn.lanrivio.sdk.click.ThrottledClickListener
import cn.lanrivio.sdk.ext.fadeIn
import cn.lanrivio.sdk.ext.fadeOut
import cn.lanrivio.sdk.player.IMediaPlayer
import cn.lanrivio.sdk.player.PlayerController
import cn.lanrivio.sdk.player.PlayerControl
import cn.lanrivio.sdk.player.VideoPlayer
import cn.lanrivio.sdk.time.TimeFormatter
import cn.lanrivio.sdk.util.DeviceUtil
import cn.lanrivio.sdk.util.LogHelper
import cn.lanrivio.sdk.util2.dpToPx
import com.bumptech.glide.Glide
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class FullScreenVideoViewerFragment(bundle: Bundle? = null) : BaseFragment(bundle) {

    private lateinit var layoutMain: FrameLayout
    private lateinit var ivCover: AppCompatImageView
    private lateinit var pbLoading: ProgressBar
    private lateinit var tvProgress: TextView
    private lateinit var ivPlay: ImageView
    private lateinit var ivClose: ImageView
    private lateinit var mediaPlayer: VideoPlayer
    private lateinit var controller: PlayerController

    /**
     * Holds only the auto-hide runnable. removeHideCallbacks clears everything on it, so anything
     * else posted here would be dropped too.
     */
    private val handler = Handler(Looper.getMainLooper())

    // ---------------------------- state flags ----------------------------

    /** 播放是否准备完毕 */
    private var isPrepared = false

    /**
     * Becomes true once playback starts or a new data source is set by togglePlayPause, and
     * resetToCover sets it back to false. togglePlayPause uses it to choose between pause/resume
     * and re-initialising the player.
     */
    private var isPlayed = false

    /**
     * Assigned only when the "url" argument is non-empty. onViewCreated checks isInitialized
     * first, because every method that reads it would throw otherwise.
     */
    private lateinit var videoUrl: String

    fun showLoading() {
        pbLoading.fadeIn()
        ivPlay.fadeOut()
    }

    /**
     * Called from onPrepared after mp.start(), so showControls sees the player as playing and
     * actually fades the controls in.
     */
    fun startPlayback() {
        ivCover.fadeOut()
        ivPlay.fadeOut()
        pbLoading.fadeOut()
        showControls()
        controller.start()
        isPlayed = true
    }

    /**
     * Must run before anything else touches the lateinit views. setupPlayer at the end creates
     * mediaPlayer and controller, which the tap listener reads.
     */
    private fun bindViews(view: View) {
        layoutMain = view.findViewById(R.id.bingo_layout_main)
        ivCover = view.findViewById(R.id.iv_preview_cover)
        pbLoading = view.findViewById(R.id.pb_loading)
        ivPlay = view.findViewById(R.id.iv_play)
        ivClose = view.findViewById(R.id.iv_close)
        tvProgress = view.findViewById(R.id.tv_progress)

        ivClose.setOnClickListener {
            requireActivity().finish()
        }

        layoutMain.setOnClickListener(object : ThrottledClickListener() {
            override fun onClicked(v: View) {
                // An alpha of exactly 0 counts as hidden, so a tap during a fade hides the
                // controls. showControls still does nothing while paused. hideControls fades only
                // the controller, not ivClose.
                if (controller.alpha == 0f) {
                    showControls()
                } else {
                    hideControls()
                }

            }

        })

        setupPlayer()
    }

    /** 构建播放器与控制条 */
    private fun setupPlayer() {
        // Centered, full width, with 48dp top and bottom margins.
        mediaPlayer = VideoPlayer(requireActivity()).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                val margin = 48f.dpToPx().toInt()
                bottomMargin = margin
                topMargin = margin
                gravity = Gravity.CENTER
            }

        }

        // Pinned to the bottom, 96dp up, with 16dp side margins.
        controller = PlayerController(requireActivity()).apply {
            setBackgroundResource(R.drawable.shape_ps_video_controller_bg)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 96f.dpToPx().toInt()
                leftMargin = 16f.dpToPx().toInt()
                rightMargin = 16f.dpToPx().toInt()
                gravity = Gravity.BOTTOM
            }

        }

        // Index 0 places the player beneath the views inflated from XML (cover, buttons,
        // progress), while the controller is added last, on top.
        layoutMain.addView(mediaPlayer, 0)
        layoutMain.addView(controller)
    }

    /**
     * Both failure paths show a toast, wait 200 ms in a lifecycleScope coroutine, then finish the
     * activity. The early return leaves videoUrl unset.
     */
    private fun readVideoUrl() {
        val extra = arguments
        if (extra == null) {
            lifecycleScope.launch {
                Toast.makeText(
                    requireActivity(), R.string.text_bingo_empty_image_url, Toast.LENGTH_SHORT
                ).show()
                delay(200)
                requireActivity().finish()
            }
            return
        }
        val url = extra.getString("url")
        // A missing key (null) and an empty string are treated the same way.
        if (!url.isNullOrEmpty()) {
            videoUrl = url
        } else {
            lifecycleScope.launch {
                Toast.makeText(
                    requireActivity(), R.string.text_bingo_empty_image_url, Toast.LENGTH_SHORT
                ).show()
                delay(200)
                requireActivity().finish()
            }

        }
    }

    /**
     * The play button is faded in right away, but its clicks do nothing until onPrepared sets
     * isPrepared.
     */
    private fun initVideo() {
        loadCover()
        mediaPlayer.initPlayer()
        mediaPlayer.setDataSource(requireActivity(), videoUrl, false)
        setupController()
        bindPlayerListeners()
        ivPlay.fadeIn()
        ivPlay.setOnClickListener {
            LogHelper.i("FullScreenVideoViewerFragment ivPlay onClick,isPrepared: $isPrepared")
            if (!isPrepared) return@setOnClickListener
            togglePlayPause()
            showControls()
        }
    }

    private fun loadCover() {
        // 使用 Glide 加载视频封面图
        Glide.with(requireActivity()).load(videoUrl).into(ivCover)


        // CENTER_INSIDE scales the cover down to fit without cropping.
        ivCover.scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    /** 绑定播放器监听 */
    private fun bindPlayerListeners() {
        mediaPlayer.setOnVideoSizeChangedListener(VideoSizeLogger())

        // Shows the raw percent; for example, 42 becomes "42%". The label is only faded in between
        // BUFFERING_START and BUFFERING_END.
        mediaPlayer.setOnBufferingUpdateListener { _, percent ->
            tvProgress.text = "$percent%"
        }

        mediaPlayer.setOnInfoListener(object : IMediaPlayer.OnInfoListener {
            override fun onInfo(player: IMediaPlayer?, what: Int, extra: Int): Boolean {
                LogHelper.i("FullScreenVideoViewerFragment onInfo: what=$what, extra=$extra")
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                        pbLoading.fadeIn()
                        tvProgress.fadeIn()
                    }
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                        pbLoading.fadeOut()
                        tvProgress.fadeOut()
                    }
                }
                return false
            }
        })

        // Playback starts automatically once prepared. The same duration value sets the seek bar
        // maximum, so seek bar progress maps one-to-one onto the argument of seekTo.
        mediaPlayer.setOnPreparedListener(object : IMediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: IMediaPlayer?) {
                LogHelper.i("FullScreenVideoViewerFragment onPrepared")
                isPrepared = true
                if (mp != null) {
                    val duration = mp.duration
                    controller.tvDuration?.text = TimeFormatter.formatDuration(duration, false)
                    controller.seekBar?.max = duration.toInt()

                    mp.start()
                    startPlayback()
                }
            }
        })

        // Stops and resets the player, then shows the cover. Because isPlayed ends up false, the
        // next play tap takes the re-initialising branch of togglePlayPause.
        mediaPlayer.setOnCompletionListener(object : IMediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: IMediaPlayer?) {
                if (mp != null) {
                    mp.stop()
                    mp.reset()
                    resetToCover()
                }
            }
        })

        // The error code what is formatted into the toast text, and the view then falls back to
        // the cover like on completion.
        mediaPlayer.setOnErrorListener(object : IMediaPlayer.OnErrorListener {
            override fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
                LogHelper.e("FullScreenVideoViewerFragment onError: what=$what, extra=$extra")
                Toast.makeText(
                    requireActivity(),
                    requireActivity().getString(
                        R.string.text_bingo_media_info_unknown, what
                    ),
                    Toast.LENGTH_SHORT
                ).show()
                resetToCover()
                return false
            }
        })
    }

    private fun setupController() {
        // Starting at alpha 0 is what showControls and the tap listener read as hidden.
        controller.alpha = 0f
        controller.setIMediaPlayer(mediaPlayer)

        controller.setDataSource(null)

        controller.setOnPlayStateListener(object : PlayerControl.OnPlayStateListener {
            override fun onPlayStateChanged(playing: Boolean) {
                if (playing) {
                    // 播放时隐藏播放按钮
                    ivPlay.fadeOut()
                } else {
                    // 暂停时显示播放按钮
                    ivPlay.fadeIn()
                    // Restores the alpha that the auto-hide runnable animates to 0, before fading
                    // the close button in.
                    ivClose.alpha = 1f
                    ivClose.fadeIn()
                }
            }
        })
        controller.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user seek, so progress updates made by the controller itself
                // do not feed back into the player.
                if (fromUser) mediaPlayer.seekTo(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // A pending hide is cancelled while dragging, and onStopTrackingTouch reschedules
                // it only if the controls are fully visible.
                removeHideCallbacks()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (controller.alpha == 1f) scheduleHideControls()
            }
        })
    }

    // ============================ 播放控制 ===========================

    fun togglePlayPause() {
        LogHelper.i("dispatchPlay: isPlayed: $isPlayed")
        // When isPlayed is false (after completion or error), the player is re-initialised with
        // the same URL, and playback then resumes through onPrepared.
        if (isPlayed) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause()
                controller.pause(false)
                ivPlay.fadeIn()
            } else {
                mediaPlayer.resume()
                controller.start()
                ivPlay.fadeOut()
            }
        } else {
            showLoading()
            mediaPlayer.initPlayer()
            mediaPlayer.setDataSource(requireActivity(), videoUrl, false)
            isPlayed = true
        }
    }

    // ============================= ui控制播放 结束 =============================

    fun resetToCover() {
        ivCover.fadeIn()
        ivPlay.fadeIn()

        ivClose.alpha = 1f
        ivClose.fadeIn()
        pbLoading.fadeOut()
        // showControls acts only while the player is playing, so after completion or an error it
        // usually changes nothing.
        showControls()
        controller.pause(true)
        isPlayed = false
    }

    // ============================= 控制条与交互 =============================

    /** 显示控制条并开启自动隐藏计时 */
    fun showControls() {

        // Acts only when the player is playing and the controls are fully hidden. It fades the
        // controller and the close button in over 300 ms, then starts the hide timer.
        if (mediaPlayer.isPlaying()) {
            if (controller.alpha == 0f) {
                controller.animate().alpha(1f).setDuration(300L).start()
                ivClose.animate().alpha(1f).setDuration(300L).start()
                scheduleHideControls()
            }
        }
    }

    /** 取消隐藏回调 */
    private fun removeHideCallbacks() {
        // A null token removes every callback and message queued on this handler.
        handler.removeCallbacksAndMessages(null)
    }

    // 隐藏延迟
    private fun getHideDelay(): Long = 3000L


    /** 安排隐藏 */
    fun scheduleHideControls() {
        removeHideCallbacks()
        // Clips not longer than the delay never auto-hide. For example, a duration of 2000 is not
        // above 3000, so nothing is posted, while a duration of 10000 hides the controls 3000 ms
        // after they appear.
        if (mediaPlayer.getDuration() > getHideDelay()) {
            handler.postDelayed(object : Runnable {
                override fun run() {
                    handler.removeCallbacks(this)
                    controller.animate().alpha(0f).setDuration(300L).start()
                    ivClose.animate().alpha(0f).setDuration(300L).start()
                }
            }, getHideDelay())
        }
    }

    /**
     * This quick 80 ms fade leaves ivClose and any pending auto-hide untouched.
     */
    fun hideControls() {
        controller.animate().alpha(0f).setDuration(80L).start()
    }

    // ============================= Fragment 生命周期 =====================

    override val layoutId: Int
        get() = R.layout.fragment_bingo_fullscreen_video_viewer

    /**
     * The views must be bound before readVideoUrl, because its failure path only schedules a toast
     * and does not stop this method.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        readVideoUrl()
        // 没有视频地址时只提示并关闭页面
        if (::videoUrl.isInitialized) initVideo()
    }

    override fun applyWindowInsets(insets: Insets, isLand: Boolean, rotation: Int) {
        // 屏幕有刘海或者打孔屏设置
        val hasNotch = DeviceUtil.hasNotch(requireActivity())
        // In landscape with ROTATION_90 on a notched device, insets.top is used for both the left
        // and top padding, and insets.left for the right. For example, top=80, left=0, bottom=0
        // gives padding (80, 80, 0, 0). Otherwise the insets are applied as they are.
        if (isLand && rotation == Surface.ROTATION_90 && hasNotch) {
            val top = insets.top
            // 设置内边距
            layoutMain.setPadding(top, top, insets.left, insets.bottom)
        } else {
            layoutMain.setPadding(insets.left, insets.top, insets.right, insets.bottom)
        }

    }

    /**
     * Releases the player first, then clears its listeners, the controller's listeners and the
     * hide timer, and finally resets the overlays to the cover state.
     */
    fun releasePlayer() {
        mediaPlayer.release()
        mediaPlayer.setOnInfoListener(null)
        mediaPlayer.setOnErrorListener(null)
        mediaPlayer.setOnPreparedListener(null)
        mediaPlayer.setOnCompletionListener(null)
        mediaPlayer.setOnVideoSizeChangedListener(null)
        controller.setOnPlayStateListener(null)
        controller.setOnSeekBarChangeListener(null)
        removeHideCallbacks()
        resetToCover()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super, so the player is released every time the view is destroyed.
        releasePlayer()
    }

    companion object {
        /**
         * Passes the bundle straight to the constructor, which hands it on to BaseFragment.
         */
        fun newInstance(bundle: Bundle?): FullScreenVideoViewerFragment = FullScreenVideoViewerFragment(bundle)
    }

}
