/*
 * Stand-in for the ijkplayer example's IjkVideoView widget, with this project's own additions
 * (ijkplayer is not served by any registry). Only the members this project calls, under their
 * stock names. Outline: the ijkplayer stand-in work fills it in.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.TableLayout;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends FrameLayout {

    public IjkVideoView(Context context) {
        super(context);
    }

    public void setRender(int render) { }
    public void setVideoPath(String path) { }
    public void setVideoURI(Uri uri, Map<String, String> headers) { }
    public void start() { }
    public void pause() { }
    public void seekTo(int msec) { }
    public int getCurrentPosition() { return 0; }
    public int getDuration() { return 0; }
    public boolean isPlaying() { return false; }
    public int getBufferPercentage() { return 0; }
    public int getVideoWidth() { return 0; }
    public int getVideoHeight() { return 0; }
    public void stopPlayback() { }
    public void release(boolean clearTargetState) { }
    public void setDecode(boolean hardware) { }
    public void setSpeed(float speed) { }
    public void setResizeMode(int mode) { }
    public void setHudView(TableLayout hudView) { }
    public IMediaPlayer getMediaPlayer() { return null; }
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) { }
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) { }
    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) { }
    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) { }
    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) { }
    public void setOnPlayingBufferCacheListener(IMediaPlayer.OnBufferingUpdateListener l) { }
}
