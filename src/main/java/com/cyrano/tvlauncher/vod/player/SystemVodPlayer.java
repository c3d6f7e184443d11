/*
 * Plays a video-on-demand stream with Android's MediaPlayer behind the IVodPlayer interface,
 * drawing into a SurfaceView this object creates and owns. Each play() call throws away the
 * previous MediaPlayer and builds a new one whose callbacks forward to the IVodPlayer listeners.
 * If the surface does not exist yet, the URL and headers are parked in pendingUrl/pendingHeaders,
 * and the surface callback starts loading once the surface appears. Loading is asynchronous:
 * isPrepared turns true only in onPrepared, and start() and getDuration() check it. Speed is
 * remembered across streams, and audio focus is requested on start and given up on release.
 */
package com.cyrano.tvlauncher.vod.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyrano.tvlauncher.utils.Logger;

import java.util.Map;

/**
 * 系统自带内核 (Android MediaPlayer)。
 */
public class SystemVodPlayer implements IVodPlayer {

    public static final int DECODE_HARDWARE = 0;
    public static final int DECODE_SOFTWARE = 1;

    private static final String TAG = "SystemVodPlayer";

    private Context context;
    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;

    private IVodPlayer.OnPreparedListener preparedListener;
    private IVodPlayer.OnCompletionListener completionListener;
    private IVodPlayer.OnErrorListener errorListener;
    private IVodPlayer.OnInfoListener infoListener;
    private IVodPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private IVodPlayer.OnSeekCompleteListener seekCompleteListener;

    /**
     * Kept across play() calls because releaseMediaPlayer does not reset it, so a new stream picks
     * up the last chosen speed when it starts.
     */
    private float currentSpeed = 1.0f;
    /**
     * Only setDecodeMode writes this value and only getDecodeMode reads it back.
     */
    private int currentDecodeMode = 0;
    /**
     * Last percent reported by onBufferingUpdate; releaseMediaPlayer puts it back to 0 so a new
     * stream does not show the old stream's value.
     */
    private int bufferPercent = 0;

    /**
     * Tracks the surface lifecycle; play() uses it to choose between loading now and deferring
     * until surfaceCreated.
     */
    private boolean surfaceCreated = false;
    /**
     * True only between onPrepared and the next stop() or releaseMediaPlayer(); start() refuses to
     * run while it is false.
     */
    private boolean isPrepared = false;

    /**
     * Set only when play() runs before the surface exists; surfaceCreated consumes it and clears
     * both pending fields.
     */
    private String pendingUrl;
    private Map<String, String> pendingHeaders;

    /**
     * Only permanent loss pauses playback. Transient loss and regained focus are ignored, so
     * playback does not resume by itself.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        pause();
                    }
                }
            };

    /**
     * The SurfaceView is built with the caller's context, while the application context is kept
     * for setDataSource and getSystemService calls made later.
     */
    public SystemVodPlayer(Context context) {
        this.context = context.getApplicationContext();
        surfaceView = new SurfaceView(context);
        // A non-focusable surface can never take key focus from the views around it.
        surfaceView.setFocusable(false);
        surfaceView.setFocusableInTouchMode(false);
        // Puts the video surface in the media-overlay layer, above an ordinary SurfaceView but
        // still behind the window's own views.
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Logger.d(TAG, "surfaceCreated");
                surfaceCreated = true;
                // The surface may appear after play() has already made a player, so the display is
                // attached here as well as in internalPlay.
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.setDisplay(holder);
                    } catch (Exception e) {
                        Logger.e(TAG, "setDisplay失败", e);
                    }
                }
                // The player check covers release() having cleared mediaPlayer before the surface
                // arrived. The pending fields are cleared so a later surface re-creation does not
                // load the same URL again.
                if (pendingUrl != null && mediaPlayer != null) {
                    internalPlay(pendingUrl, pendingHeaders);
                    pendingUrl = null;
                    pendingHeaders = null;
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Logger.d(TAG, "surfaceDestroyed");
                // Only the flag changes here. The next surfaceCreated hands the new holder to the
                // player again.
                surfaceCreated = false;
            }
        });
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public void attachToContainer(ViewGroup container) {
        if (surfaceView == null || container == null) return;
        // A view can have only one parent, so the surface is detached from any earlier container
        // before being added.
        ViewGroup parent = (ViewGroup) surfaceView.getParent();
        if (parent != null) {
            parent.removeView(surfaceView);
        }
        if (container.getChildCount() > 0) {
            // Leaves the surface as the container's only child.
            container.removeAllViews();
        }
        // setResizeMode later reads these params back as FrameLayout.LayoutParams.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        container.addView(surfaceView, lp);
    }

    @Override
    public void setOnPreparedListener(IVodPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(IVodPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setOnErrorListener(IVodPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setOnInfoListener(IVodPlayer.OnInfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(IVodPlayer.OnBufferingUpdateListener listener) {
        this.bufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(IVodPlayer.OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }

    @Override
    public void setDecodeMode(int mode) {
        this.currentDecodeMode = mode;
    }

    @Override
    public void play(String url, Map<String, String> headers) {
        if (url == null) return;
        Logger.d(TAG, "play url=" + url);

        // Besides freeing the old player, this clears isPrepared and bufferPercent so nothing from
        // the previous stream leaks into the new one.
        releaseMediaPlayer();

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Logger.d(TAG, "onPrepared");
                    isPrepared = true;
                    applySpeedInternal();
                    if (preparedListener != null) {
                        preparedListener.onPrepared();
                    }
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.d(TAG, "onCompletion");
                    if (completionListener != null) {
                        completionListener.onCompletion();
                    }
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.e(TAG, "onError what=" + what + " extra=" + extra);
                    if (errorListener != null) {
                        // Passes the client's answer through; returning false makes MediaPlayer go
                        // on to call onCompletion after the error.
                        return errorListener.onError(what, extra);
                    }
                    return false;
                }
            });

            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (infoListener != null) {
                        infoListener.onInfo(what, extra);
                    }
                    // The info event counts as handled even when no listener is set.
                    return true;
                }
            });

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // Cached so getBufferPercentage can answer without touching the player.
                    bufferPercent = percent;
                    if (bufferingUpdateListener != null) {
                        bufferingUpdateListener.onBufferingUpdate(percent);
                    }
                }
            });

            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    if (seekCompleteListener != null) {
                        seekCompleteListener.onSeekComplete();
                    }
                }
            });

            if (surfaceCreated) {
                internalPlay(url, headers);
            } else {
                // The new player stays idle until surfaceCreated calls internalPlay; a second
                // play() before then replaces both pending values.
                pendingUrl = url;
                pendingHeaders = headers;
            }
        } catch (Exception e) {
            Logger.e(TAG, "创建MediaPlayer失败", e);
        }
    }

    /**
     * With headers, the context/Uri overload is used so the headers go with the request; otherwise
     * the plain string overload is used. prepareAsync returns at once and onPrepared fires later.
     * Any failure is reported as onError(-1, -1), and nothing retries.
     */
    private void internalPlay(String url, Map<String, String> headers) {
        try {
            if (headers != null && !headers.isEmpty()) {
                mediaPlayer.setDataSource(context, Uri.parse(url), headers);
            } else {
                mediaPlayer.setDataSource(url);
            }
            // The display is bound before preparing so decoded frames have somewhere to go.
            mediaPlayer.setDisplay(surfaceView.getHolder());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.e(TAG, "setDataSource失败", e);
            if (errorListener != null) {
                errorListener.onError(-1, -1);
            }
        }
    }

    @Override
    public void start() {
        // Calls before onPrepared, or while already playing, do nothing, so a caller wanting
        // autoplay must call start() from its prepared listener.
        if (mediaPlayer != null && isPrepared && !mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.start();
                // The stored speed is applied once playing, since onPrepared runs before start.
                applySpeedInternal();
                // Focus is requested on every successful start, after playback has begun.
                requestAudioFocus();
            } catch (Exception e) {
                Logger.e(TAG, "start失败", e);
            }
        }
    }

    @Override
    public void pause() {
        // Pausing a player that is not playing is skipped.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                Logger.e(TAG, "pause失败", e);
            }
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer != null) {
            try {
                // After stop(), start() stays blocked because only onPrepared sets isPrepared
                // again, and only internalPlay prepares. Calling play() again is the way to
                // resume.
                mediaPlayer.stop();
                isPrepared = false;
            } catch (Exception e) {
                Logger.e(TAG, "stop失败", e);
            }
        }
    }

    @Override
    public void release() {
        // The player is released first, then focus is given up, then the view is detached.
        // Clearing surfaceView afterwards makes getView return null and makes attachToContainer
        // and setResizeMode return early.
        releaseMediaPlayer();
        abandonAudioFocus();

        if (surfaceView != null) {
            final ViewGroup parent = (ViewGroup) surfaceView.getParent();
            final SurfaceView sv = surfaceView;
            surfaceView = null;
            if (parent != null) {
                // View tree changes must run on the main thread, so calls from other threads post
                // the removal there.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    parent.removeView(sv);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            parent.removeView(sv);
                        }
                    });
                }
            }
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                // The field is nulled even if reset or release throws, so no later call reuses a
                // broken player.
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception e) {
                Logger.e(TAG, "release失败", e);
            }
            mediaPlayer = null;
        }
        // These resets run even when there was no player.
        isPrepared = false;
        bufferPercent = 0;
    }

    @Override
    public void seekTo(int timeMs) {
        if (mediaPlayer != null) {
            try {
                // The seek finishes asynchronously, and the result arrives through onSeekComplete.
                mediaPlayer.seekTo(timeMs);
            } catch (Exception e) {
                Logger.e(TAG, "seekTo失败", e);
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                Logger.e(TAG, "getCurrentPosition失败", e);
            }
        }
        // Both a missing player and a failed query give 0.
        return 0;
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null) {
            try {
                // Before onPrepared the duration is unknown, so 0 is reported instead of querying
                // the player.
                if (!isPrepared) return 0;
                return mediaPlayer.getDuration();
            } catch (Exception e) {
                Logger.e(TAG, "getDuration失败", e);
            }
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.isPlaying();
            } catch (Exception e) {
                Logger.e(TAG, "isPlaying失败", e);
            }
        }
        return false;
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    @Override
    public void setSpeed(float speed) {
        // The speed is stored even if it cannot be applied now; a paused or unprepared player gets
        // it at the next start().
        this.currentSpeed = speed;
        applySpeedInternal();
    }

    /**
     * 安卓4.x不支持PlaybackParams，做try-catch容错
     */
    private void applySpeedInternal() {
        if (mediaPlayer == null) return;
        // PlaybackParams exists only from API 23 (M); on older versions the speed is stored but
        // never applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Applied only while playing; in any other state the value waits in currentSpeed.
                if (mediaPlayer.isPlaying()) {
                    PlaybackParams params =
                            mediaPlayer.getPlaybackParams();
                    // Reading the existing params and changing only the speed keeps the player's
                    // other playback settings.
                    params.setSpeed(currentSpeed);
                    mediaPlayer.setPlaybackParams(params);
                    Logger.d(TAG, "应用倍速: " + currentSpeed);
                }
            } catch (Exception e) {
                Logger.e(TAG, "应用倍速失败", e);
            }
        } else {
            Logger.d(TAG, "安卓4.x不支持倍速设置，忽略");
        }
    }

    @Override
    public float getSpeed() {
        return currentSpeed;
    }

    @Override
    public int getDecodeMode() {
        return currentDecodeMode;
    }

    @Override
    public void setResizeMode(int mode) {
        if (surfaceView == null) return;
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        if (lp == null) return;

        // 其他模式不改动布局参数
        switch (mode) {
            // Every handled mode fills the parent. Only mode 1 uses FILL gravity; for example,
            // mode 1 gives FILL plus cropping scaling, and mode 2 gives CENTER plus fit scaling.
            case 0:
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.CENTER;
                break;

            case 1:
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.FILL;
                break;

            case 2:
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.CENTER;
                break;

            case 3:
            case 4:
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.CENTER;
                break;
        }
        // Setting the params again makes the view lay out with the new values.
        surfaceView.setLayoutParams(lp);

        if (mediaPlayer != null) {
            try {
                // Only mode 1 crops. Every other mode, including values outside 0–4, scales to
                // fit.
                int scaleMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
                if (mode == 1) {
                    scaleMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
                }
                mediaPlayer.setVideoScalingMode(scaleMode);
            } catch (Exception e) {
                Logger.e(TAG, "setVideoScalingMode失败", e);
            }
        }
    }

    @Override
    public int getVideoWidth() {
        // Without a player, or if the query throws, the size is 0; the same holds for the height
        // below.
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.getVideoWidth();
            } catch (Exception e) {
                Logger.e(TAG, "getVideoWidth失败", e);
            }
        }
        return 0;
    }

    @Override
    public int getVideoHeight() {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.getVideoHeight();
            } catch (Exception e) {
                Logger.e(TAG, "getVideoHeight失败", e);
            }
        }
        return 0;
    }

    /**
     * The AudioManager is fetched once from the application context and cached; abandonAudioFocus
     * depends on this cache.
     */
    private void requestAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager)
                    context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            // The request result is not checked, so playback that has already started keeps going
            // even if focus is denied.
            audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonAudioFocus() {
        // The manager is set only by requestAudioFocus, so focus is given up only if start() once
        // succeeded.
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }
}
