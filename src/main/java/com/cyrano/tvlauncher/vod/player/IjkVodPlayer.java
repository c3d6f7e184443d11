/*
 * Implements IVodPlayer on top of one IjkVideoView, created in the constructor and configured once
 * by initPlayer. initPlayer picks the render mode and decode flag and installs bridge listeners;
 * the bridges read the caller's listener fields when each event fires, so those listeners can be
 * set or replaced at any time. Speed and decode mode are also kept in fields, and the speed is
 * applied again on each prepare. After release the view is null: control calls do nothing, getters
 * return 0 or false, and getView returns null.
 */
package com.cyrano.tvlauncher.vod.player;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyrano.tvlauncher.utils.Logger;

import java.util.Map;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVodPlayer implements IVodPlayer {
    
    private static final String TAG = "IjkVodPlayer";
    
    /**
     * Application context, used only to read the "cyrano" shared preferences in initPlayer; the
     * view itself is built from the context passed to the constructor.
     */
    private Context context;
    /**
     * The only playback object, and every public method checks it for null before use.
     */
    private IjkVideoView ijkVideoView;
    
    // 监听器
    private OnPreparedListener preparedListener;
    /**
     * Caller listeners are read by the bridges in initPlayer when each event fires; a null field
     * means that event is only logged or dropped.
     */
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnSeekCompleteListener seekCompleteListener;
    
    // 解码模式常量
    public static final int DECODE_HARDWARE = 0;  // 硬解码
    /**
     * Any value other than DECODE_HARDWARE counts as software decoding in initPlayer and
     * setDecodeMode.
     */
    public static final int DECODE_SOFTWARE = 1;  // 软解码
    
    // 当前播放速度
    private float currentSpeed = 1.0f;
    
    // 当前解码模式
    private int currentDecodeMode = DECODE_HARDWARE;
    
    /**
     * initPlayer runs only here, so the render_mode preference is read once per instance; changing
     * it later only affects players built afterwards.
     */
    public IjkVodPlayer(Context context) {
        this.context = context.getApplicationContext();
        // 使用传入的context创建IjkVideoView
        this.ijkVideoView = new IjkVideoView(context);
        initPlayer();
    }
    
    /**
     * 在Prepared后重新应用速度设置
     */
    private void applySpeedInternal() {
        // Runs from the prepared bridge with the speed stored by setSpeed, so a speed chosen
        // before play, e.g. 1.5, is set on the newly prepared stream.
        if (ijkVideoView == null) {
            return;
        }
        
        // 如果是1.0倍速，不需要额外操作
        if (Math.abs(currentSpeed - 1.0f) < 0.001f) {
            // Within 0.001 of 1.0 nothing is done: 1.0004 is skipped, while 1.25 goes on to the
            // player.
            return;
        }
        
        // 方式1：尝试直接获取底层IjkMediaPlayer实例
        IMediaPlayer mediaPlayer = ijkVideoView.getMediaPlayer();
        // A null media player fails instanceof, so it takes the IjkVideoView path. Unlike
        // setSpeed, a failed direct call here does not fall back to the view.
        if (mediaPlayer instanceof IjkMediaPlayer) {
            // Failures are caught and logged so the prepared bridge still goes on to the seek
            // bridge and the caller's onPrepared.
            try {
                IjkMediaPlayer ijkMediaPlayer = (IjkMediaPlayer) mediaPlayer;
                ijkMediaPlayer.setSpeed(currentSpeed);
                Logger.d(TAG, "onPrepared后重新应用倍速: " + currentSpeed);
            } catch (Exception e) {
                Logger.e(TAG, "onPrepared后应用倍速失败", e);
            }
        } else {
            // 方式2：使用IjkVideoView的setSpeed方法
            try {
                ijkVideoView.setSpeed(currentSpeed);
                Logger.d(TAG, "onPrepared后通过IjkVideoView重新应用倍速: " + currentSpeed);
            } catch (Exception e) {
                Logger.e(TAG, "onPrepared后通过IjkVideoView应用倍速失败", e);
            }
        }
    }
    
    private void initPlayer() {
        // SDK < 21 或用户设置不为0时使用SurfaceView(1)，否则使用TextureView(2)
        int sdkInt = Build.VERSION.SDK_INT;
        int renderMode;
        // SDK below 21 always gives 1. Otherwise the stored render_mode decides, defaulting to 1
        // when unset, and only 0 gives 2. For example, SDK 23 with render_mode 0 uses 2
        // (TextureView), while SDK 23 with no stored value uses 1.
        if (sdkInt < 21 || context.getSharedPreferences("cyrano", Context.MODE_PRIVATE)
                .getInt("render_mode", 1) != 0) {
            renderMode = 1;
        } else {
            renderMode = 2;
        }
        
        ijkVideoView.setRender(renderMode);
        String renderName = renderMode == 2 ? "TextureView" : "SurfaceView";
        Logger.d(TAG, "渲染模式: " + renderName + ", SDK=" + sdkInt);
        
        // 设置解码模式
        ijkVideoView.setDecode(currentDecodeMode == DECODE_HARDWARE);
        
        ijkVideoView.setFocusable(false);
        ijkVideoView.setFocusableInTouchMode(false);
        
        // 设置监听器
        ijkVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                Logger.d(TAG, "onPrepared");
                
                // onPrepared之后，重新应用速度设置
                applySpeedInternal();
                
                // 设置seek完成监听器
                ijkVideoView.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
                    // This bridge is installed inside onPrepared rather than in initPlayer, so
                    // seek completions are forwarded only after a stream has been prepared.
                    @Override
                    public void onSeekComplete(IMediaPlayer mp) {
                        if (seekCompleteListener != null) {
                            seekCompleteListener.onSeekComplete();
                        }
                    }
                });
                
                // The caller hears of prepare last, after the speed and the seek bridge are set
                // up, so it can seek at once and still get onSeekComplete.
                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }
            }
        });
        
        ijkVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                Logger.d(TAG, "onCompletion");
                if (completionListener != null) {
                    completionListener.onCompletion();
                }
            }
        });
        
        ijkVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Logger.e(TAG, "onError what=" + what + " extra=" + extra);
                if (errorListener != null) {
                    return errorListener.onError(what, extra);
                }
                // Errors are always logged; with no caller listener false is returned, otherwise
                // the caller's own return value is passed back.
                return false;
            }
        });
        
        ijkVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                if (infoListener != null) {
                    infoListener.onInfo(what, extra);
                }
                // Returns true for every info event, whether or not a caller listener is set.
                return true;
            }
        });
        
        // Buffering percent arrives through setOnPlayingBufferCacheListener and is forwarded
        // unchanged.
        ijkVideoView.setOnPlayingBufferCacheListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onBufferingUpdate(percent);
                }
            }
        });
    }
    
    @Override
    public void play(String url, Map<String, String> headers) {
        // A null url, or a call after release, is ignored without any error.
        if (ijkVideoView == null || url == null) {
            return;
        }
        
        Logger.d(TAG, "play url=" + url);
        
        // With headers the call goes through setVideoURI; without them setVideoPath is used. An
        // empty map still takes the header path.
        if (headers != null) {
            // 设置请求头
            ijkVideoView.setVideoURI(Uri.parse(url), headers);
        } else {
            // Only a null headers map reaches this branch.
            ijkVideoView.setVideoPath(url);
        }
    }
    
    @Override
    public void pause() {
        if (ijkVideoView != null) {
            ijkVideoView.pause();
        }
    }
    
    @Override
    public void start() {
        if (ijkVideoView != null) {
            ijkVideoView.start();
        }
    }
    
    @Override
    public void stop() {
        if (ijkVideoView != null) {
            ijkVideoView.stopPlayback();
        }
    }
    
    @Override
    public void release() {
        if (ijkVideoView != null) {
            // The view is dropped after release(true), so release is one-shot; later setSpeed and
            // setDecodeMode calls only update the stored fields.
            ijkVideoView.release(true);
            ijkVideoView = null;
        }
    }
    
    @Override
    public void seekTo(int msec) {
        if (ijkVideoView != null) {
            ijkVideoView.seekTo(msec);
        }
    }
    
    @Override
    public int getCurrentPosition() {
        // After release the position, duration, buffer and size getters return 0, so callers
        // polling progress read zero instead of failing.
        if (ijkVideoView != null) {
            return ijkVideoView.getCurrentPosition();
        }
        return 0;
    }
    
    @Override
    public int getDuration() {
        if (ijkVideoView != null) {
            return ijkVideoView.getDuration();
        }
        return 0;
    }
    
    @Override
    public boolean isPlaying() {
        if (ijkVideoView != null) {
            return ijkVideoView.isPlaying();
        }
        return false;
    }
    
    @Override
    public int getBufferPercentage() {
        if (ijkVideoView != null) {
            return ijkVideoView.getBufferPercentage();
        }
        return 0;
    }
    
    @Override
    public int getVideoWidth() {
        if (ijkVideoView != null) {
            return ijkVideoView.getVideoWidth();
        }
        return 0;
    }
    
    @Override
    public int getVideoHeight() {
        if (ijkVideoView != null) {
            return ijkVideoView.getVideoHeight();
        }
        return 0;
    }
    
    @Override
    public void setResizeMode(int mode) {
        if (ijkVideoView != null) {
            // The mode value goes through unchanged, and its meaning is defined by IjkVideoView.
            ijkVideoView.setResizeMode(mode);
        }
    }
    
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // Listener setters only store the reference; the next matching event uses it, and passing
        // null stops forwarding.
        this.preparedListener = listener;
    }
    
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }
    
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }
    
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        this.infoListener = listener;
    }
    
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        this.bufferingUpdateListener = listener;
    }
    
    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }
    
    @Override
    public View getView() {
        // Returns null after release.
        return ijkVideoView;
    }
    
    @Override
    public void attachToContainer(ViewGroup container) {
        if (ijkVideoView == null || container == null) {
            return;
        }
        
        // The view is detached from any current parent first, since Android refuses to add a view
        // that already has a parent.
        ViewGroup parent = (ViewGroup) ijkVideoView.getParent();
        if (parent != null) {
            parent.removeView(ijkVideoView);
        }
        
        // Every existing child of the container is removed, not only an old player view, so the
        // player becomes its only child.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        
        // FrameLayout params are used whatever the container type, filling it and centred.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        container.addView(ijkVideoView, layoutParams);
    }
    
    @Override
    public void setDecodeMode(int decodeMode) {
        Logger.d(TAG, "setDecodeMode: " + (decodeMode == DECODE_HARDWARE ? "硬解" : "软解"));
        // Stored as given: setDecodeMode(2) stores 2 and passes false to the view, so
        // getDecodeMode returns 2 while decoding is software.
        currentDecodeMode = decodeMode;
        if (ijkVideoView != null) {
            // true表示硬解，false表示软解
            ijkVideoView.setDecode(decodeMode == DECODE_HARDWARE);
        }
    }
    
    @Override
    public void setSpeed(float speed) {
        Logger.d(TAG, "setSpeed: " + speed);
        // Stored before the null check, so getSpeed reports it and applySpeedInternal uses it
        // again on the next prepare.
        currentSpeed = speed;
        if (ijkVideoView == null) {
            return;
        }
        
        // 方式1：尝试直接获取底层IjkMediaPlayer实例并设置速度
        IMediaPlayer mediaPlayer = ijkVideoView.getMediaPlayer();
        // If the direct call succeeds the method returns; if it throws, or the player isn't an
        // IjkMediaPlayer, the IjkVideoView setter is tried instead.
        if (mediaPlayer instanceof IjkMediaPlayer) {
            try {
                IjkMediaPlayer ijkMediaPlayer = (IjkMediaPlayer) mediaPlayer;
                ijkMediaPlayer.setSpeed(speed);
                return;
            } catch (Exception e) {
                Logger.e(TAG, "IjkMediaPlayer.setSpeed失败，降级使用IjkVideoView.setSpeed", e);
            }
        }
        
        // 方式2：使用IjkVideoView的setSpeed方法
        try {
            ijkVideoView.setSpeed(speed);
        } catch (Exception e) {
            Logger.e(TAG, "ijkVideoView.setSpeed失败", e);
        }
    }
    
    @Override
    public int getDecodeMode() {
        // Returns the stored value, not one read back from the player.
        return currentDecodeMode;
    }
    
    @Override
    public float getSpeed() {
        // Returns the last value passed to setSpeed, even if the player rejected it.
        return currentSpeed;
    }
}
