/*
 * Stand-in for the ijkplayer example's IjkVideoView widget, with this project's own additions
 * (ijkplayer is not served by any registry). A FrameLayout that shows the video in a SurfaceView
 * (render 1) or a TextureView (render 2, the default), sized by the resize mode, and plays through
 * the stand-in's IjkMediaPlayer, which hands on to ExoPlayer. Only the members this project calls,
 * under their stock names.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoView extends FrameLayout {

    private View renderView;
    private IjkMediaPlayer mediaPlayer;
    private boolean hardwareDecode = true;
    private boolean startRequested;
    private int resizeMode;
    private int displayWidth, displayHeight;
    private int bufferPercentage;

    private IMediaPlayer.OnPreparedListener onPrepared;
    private IMediaPlayer.OnCompletionListener onCompletion;
    private IMediaPlayer.OnErrorListener onError;
    private IMediaPlayer.OnInfoListener onInfo;
    private IMediaPlayer.OnSeekCompleteListener onSeekComplete;
    private IMediaPlayer.OnBufferingUpdateListener onBufferingUpdate;

    public IjkVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK); // a video surface shows black until its first frame
        setRender(2);
    }

    /** 1: SurfaceView, 2: TextureView. */
    public void setRender(int render) {
        if (renderView != null) removeView(renderView);
        renderView = render == 1 ? new SurfaceView(getContext()) : new TextureView(getContext());
        // Drawn without a frame, an opaque TextureView leaves a hole in the host's picture; see-through, it shows the black behind it.
        if (renderView instanceof TextureView) ((TextureView) renderView).setOpaque(false);
        addView(renderView, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        if (mediaPlayer != null) mediaPlayer.setRenderView(renderView);
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path), null);
    }

    /** Opens the media in a new player; it starts once prepared if start() was called. */
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        release(false);
        IjkMediaPlayer mp = new IjkMediaPlayer(getContext(), hardwareDecode);
        mp.setOnPreparedListener(p -> {
            if (onPrepared != null) onPrepared.onPrepared(p);
        });
        mp.setOnCompletionListener(p -> {
            if (onCompletion != null) onCompletion.onCompletion(p);
        });
        mp.setOnErrorListener((p, what, extra) -> onError != null && onError.onError(p, what, extra));
        mp.setOnInfoListener((p, what, extra) -> onInfo != null && onInfo.onInfo(p, what, extra));
        mp.setOnSeekCompleteListener(p -> {
            if (onSeekComplete != null) onSeekComplete.onSeekComplete(p);
        });
        mp.setOnBufferingUpdateListener((p, percent) -> {
            bufferPercentage = percent;
            if (onBufferingUpdate != null) onBufferingUpdate.onBufferingUpdate(p, percent);
        });
        mp.setOnVideoSizeChangedListener((p, width, height, sarNum, sarDen) -> {
            displayWidth = width * sarNum / sarDen;
            displayHeight = height;
            requestLayout();
        });
        mp.setRenderView(renderView);
        mp.setDataSource(uri, headers);
        if (startRequested) mp.start();
        mp.prepareAsync();
        mediaPlayer = mp;
    }

    public void start() {
        startRequested = true;
        if (mediaPlayer != null) mediaPlayer.start();
    }

    public void pause() {
        startRequested = false;
        if (mediaPlayer != null) mediaPlayer.pause();
    }

    public void seekTo(int msec) {
        if (mediaPlayer != null) mediaPlayer.seekTo(msec);
    }

    public int getCurrentPosition() {
        return mediaPlayer == null ? 0 : (int) mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer == null ? 0 : (int) mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public int getBufferPercentage() {
        return bufferPercentage;
    }

    public int getVideoWidth() {
        return mediaPlayer == null ? 0 : mediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mediaPlayer == null ? 0 : mediaPlayer.getVideoHeight();
    }

    public void stopPlayback() {
        release(true);
    }

    /** Releases the player; with clearTargetState a later open no longer starts by itself. */
    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        displayWidth = displayHeight = bufferPercentage = 0;
        if (clearTargetState) startRequested = false;
    }

    /** Takes effect at the next open: software decoding prefers the software decoders. */
    public void setDecode(boolean hardware) {
        hardwareDecode = hardware;
    }

    public void setSpeed(float speed) {
        if (mediaPlayer != null) mediaPlayer.setSpeed(speed);
    }

    /** 0 fit inside, 1 fill and crop, 2 the video's own size (fit when larger), 3 stretch, 4 fit as 16:9. */
    public void setResizeMode(int mode) {
        resizeMode = mode;
        requestLayout();
    }

    /** ijkplayer lists playback statistics in it; nothing here reads them, so it stays as given. */
    public void setHudView(TableLayout hudView) {
    }

    public IMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletion = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onError = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        onInfo = l;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        onSeekComplete = l;
    }

    public void setOnPlayingBufferCacheListener(IMediaPlayer.OnBufferingUpdateListener l) {
        onBufferingUpdate = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        float aspect = resizeMode == 4 ? 16f / 9 : displayHeight > 0 ? (float) displayWidth / displayHeight : 0;
        if (resizeMode == 2 && displayHeight > 0 && displayWidth <= w && displayHeight <= h) {
            w = displayWidth;
            h = displayHeight;
        } else if (resizeMode != 3 && aspect > 0 && w > 0 && h > 0) {
            // Fit keeps the side that runs out first; fill (mode 1) keeps the other and crops.
            if ((w > h * aspect) == (resizeMode == 1)) h = Math.round(w / aspect);
            else w = Math.round(h * aspect);
        }
        renderView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }
}
