/*
 * The video viewer's control bar: play/pause button, elapsed time, seek bar and duration over an
 * IMediaPlayer. While playing it moves the seek bar every half second; play and pause are reported
 * to the OnPlayStateListener.
 */
package cn.lanrivio.sdk.player

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import cn.lanrivio.sdk.pictureselector.entity.LocalMedia
import cn.lanrivio.sdk.time.TimeFormatter

class PlayerController @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), PlayerControl {

    /**
     * Stays null until setIMediaPlayer; while null, start, the play button and the updater do
     * nothing.
     */
    private var player: IMediaPlayer? = null
    private var media: LocalMedia? = null
    private var playStateListener: PlayerControl.OnPlayStateListener? = null
    /**
     * Gets the bar's events through the forwarding listener set in init, so tvCurrent keeps
     * updating whatever the caller does with them.
     */
    private var seekBarChangeListener: SeekBar.OnSeekBarChangeListener? = null

    private val ivPlayPause: ImageView
    private val tvCurrent: TextView
    /**
     * Setting seekBar's own listener directly would replace the one set in init, and tvCurrent
     * would stop following the bar.
     */
    val seekBar: SeekBar
    /**
     * Nothing here sets seekBar.max or gives tvDuration more than its initial 00:00, so the caller
     * sets both; progress is in milliseconds because the updater writes currentPosition.
     */
    val tvDuration: TextView

    /**
     * The updater reposts itself every 500 ms only while playing, so the chain ends by itself once
     * playback stops; at position 12,345 ms the bar gets 12345 and tvCurrent shows 00:12.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            val mp = player ?: return
            seekBar.progress = mp.currentPosition.toInt()
            if (mp.isPlaying) postDelayed(this, 500L)
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = dp(8f)
        setPadding(padding, padding, padding, padding)

        ivPlayPause = ImageView(context).apply {
            setImageResource(android.R.drawable.ic_media_play)
            setOnClickListener {
                // Toggles on the player's real state; pause(false) leaves the bar where it is.
                if (player?.isPlaying == true) pause(false) else start()
            }
        }
        tvCurrent = timeText()
        seekBar = SeekBar(context)
        tvDuration = timeText()

        addView(ivPlayPause, LayoutParams(dp(32f), dp(32f)))
        addView(tvCurrent, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(tvDuration, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Fires for user drags and updater writes alike; 65,000 ms shows 01:05 and
                // 3,725,000 ms shows 1:02:05.
                tvCurrent.text = TimeFormatter.formatDuration(progress.toLong(), false)
                seekBarChangeListener?.onProgressChanged(bar, progress, fromUser)
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {
                seekBarChangeListener?.onStartTrackingTouch(bar)
            }

            override fun onStopTrackingTouch(bar: SeekBar?) {
                seekBarChangeListener?.onStopTrackingTouch(bar)
            }
        })
    }

    private fun timeText() = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        text = TimeFormatter.formatDuration(0L, false)
    }

    /**
     * The result is truncated, so 8 dp at density 2.75 gives 22 px.
     */
    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    /** The media item this bar stands for (null for a plain URL). */
    override fun setDataSource(localMedia: LocalMedia?) {
        media = localMedia
    }

    override fun setMuted(muted: Boolean) {
        (player as? VideoPlayer)?.setMuted(muted)
    }

    override fun setIMediaPlayer(player: IMediaPlayer?) {
        this.player = player
    }

    /** Starts the player if it is not playing yet and follows its progress. */
    override fun start() {
        val mp = player ?: return
        if (!mp.isPlaying) mp.start()
        // The state is read again after start: a VideoPlayer that is not prepared yet ignores
        // start, so playing is false, the icon stays on play, no updater runs and the listener
        // hears false.
        val playing = mp.isPlaying
        ivPlayPause.setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        // Removing first keeps a second start from running two updater chains at once.
        removeCallbacks(progressUpdater)
        if (playing) post(progressUpdater)
        playStateListener?.onPlayStateChanged(playing)
    }

    /** Pauses the player; reset also moves the bar back to the start. */
    fun pause(reset: Boolean) {
        // The icon reset and the false report happen even when the player was already paused, so
        // the listener can get false more than once.
        player?.let { if (it.isPlaying) it.pause() }
        removeCallbacks(progressUpdater)
        ivPlayPause.setImageResource(android.R.drawable.ic_media_play)
        // A change to 0 fires onProgressChanged with fromUser false, so tvCurrent also goes back
        // to 00:00.
        if (reset) seekBar.progress = 0
        playStateListener?.onPlayStateChanged(false)
    }

    override fun setOnPlayStateListener(listener: PlayerControl.OnPlayStateListener?) {
        playStateListener = listener
    }

    override fun setOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener?) {
        seekBarChangeListener = listener
    }

    override fun onDetachedFromWindow() {
        // This stops the half-second chain once the bar leaves the window.
        removeCallbacks(progressUpdater)
        super.onDetachedFromWindow()
    }
}
