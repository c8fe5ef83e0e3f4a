/*
 * Player abstraction that hides the concrete media engine behind one set of playback calls and
 * five nested listener types. Its calls cover setting a data source with a mute flag, synchronous
 * or asynchronous preparation, start, pause, stop, reset, release, position and duration queries,
 * and seeking by milliseconds. Every callback receives the IMediaPlayer that raised it, so one
 * listener can serve several players.
 */
package cn.lanrivio.sdk.player;

import android.content.Context;

public interface IMediaPlayer {
    void prepare();

    // 必须实现的播放控制方法
    void setDataSource(Context context, String url,boolean isMuted);
    void prepareAsync();
    void start();
    void pause();
    boolean isPlaying();
    void stop();
    void reset();
    void release();
    void setOnInfoListener(IMediaPlayer.OnInfoListener listener);
    void setOnErrorListener(IMediaPlayer.OnErrorListener listener);
    void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener);
    void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener);

    long getCurrentPosition();
    long getDuration();
    void seekTo(int msec);

    void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener);

    // 播放器回调接口
    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }


}
