/*
 * Playback control surface. It takes a LocalMedia item and an IMediaPlayer, starts playback,
 * toggles mute, and forwards play-state changes and seek bar moves to listeners.
 */
package cn.lanrivio.sdk.player;

import android.widget.SeekBar;

import cn.lanrivio.sdk.pictureselector.entity.LocalMedia;

/**
 * 播放器控制接口
 */
public interface PlayerControl {
    void setDataSource(LocalMedia localMedia);
    void setMuted(boolean muted);
    void start();
    void setIMediaPlayer(IMediaPlayer player);
    // 播放状态回调接口
    interface OnPlayStateListener {
        void onPlayStateChanged(boolean isPlaying);
    }

    void setOnPlayStateListener(OnPlayStateListener listener);

    // 进度监听接口
    void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener);
}
