package com.cyrano.tvlauncher.vod.player;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * 点播播放器接口
 * 提供基础播放功能
 */
public interface IVodPlayer {
    
    /**
     * 播放准备完成监听器
     */
    interface OnPreparedListener {
        /**
         * Fires on every prepare; IjkVodPlayer re-applies the stored speed before calling this.
         */
        void onPrepared();
    }
    
    /**
     * 播放完成监听器
     */
    interface OnCompletionListener {
        void onCompletion();
    }
    
    /**
     * 播放错误监听器
     */
    interface OnErrorListener {
        /**
         * The return value says whether the error was handled; IjkVodPlayer passes it straight
         * back to the view and returns false when no listener is set.
         */
        boolean onError(int what, int extra);
    }
    
    /**
     * 播放信息监听器
     */
    interface OnInfoListener {
        /**
         * Has no return value; IjkVodPlayer reports every info event to the view as consumed
         * regardless of this listener.
         */
        void onInfo(int what, int extra);
    }
    
    /**
     * 缓冲进度监听器
     */
    interface OnBufferingUpdateListener {
        /**
         * percent is forwarded unchanged from the underlying player.
         */
        void onBufferingUpdate(int percent);
    }
    
    /**
     * 跳转完成监听器
     */
    interface OnSeekCompleteListener {
        /**
         * In IjkVodPlayer this fires only after the first prepare, because the seek hook is
         * installed inside onPrepared; seeks before that are not reported.
         */
        void onSeekComplete();
    }
    
    /**
     * 播放指定URL
     * @param url 播放地址
     * @param headers HTTP请求头
     */
    void play(String url, Map<String, String> headers);
    
    /**
     * 暂停播放
     */
    void pause();
    
    /**
     * 继续播放
     */
    void start();
    
    /**
     * 停止播放
     */
    void stop();
    
    /**
     * 释放资源
     */
    void release();
    
    /**
     * 跳转到指定位置
     * @param msec 毫秒
     */
    void seekTo(int msec);
    
    /**
     * 获取当前播放位置
     * @return 毫秒
     */
    int getCurrentPosition();
    
    /**
     * 获取总时长
     * @return 毫秒
     */
    int getDuration();
    
    /**
     * 是否正在播放
     * @return true表示正在播放
     */
    boolean isPlaying();
    
    /**
     * 获取缓冲进度
     * @return 百分比
     */
    int getBufferPercentage();
    
    /**
     * 获取视频宽度
     * @return 像素
     */
    int getVideoWidth();
    
    /**
     * 获取视频高度
     * @return 像素
     */
    int getVideoHeight();
    
    /**
     * 设置缩放模式
     * @param mode 缩放模式（由具体实现类定义）
     */
    void setResizeMode(int mode);
    
    /**
     * 设置播放准备监听器
     * @param listener
     */
    void setOnPreparedListener(OnPreparedListener listener);
    
    /**
     * 设置播放完成监听器
     * @param listener
     */
    void setOnCompletionListener(OnCompletionListener listener);
    
    /**
     * 设置播放错误监听器
     * @param listener
     */
    void setOnErrorListener(OnErrorListener listener);
    
    /**
     * 设置播放信息监听器
     * @param listener
     */
    void setOnInfoListener(OnInfoListener listener);
    
    /**
     * 设置缓冲进度监听器
     * @param listener
     */
    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
    
    /**
     * 设置跳转完成监听器
     * @param listener
     */
    void setOnSeekCompleteListener(OnSeekCompleteListener listener);
    
    /**
     * 获取播放器视图
     * @return 视图对象
     */
    View getView();
    
    /**
     * 附加到容器
     * @param container 容器视图
     */
    void attachToContainer(ViewGroup container);
    
    /**
     * 设置解码模式
     * @param decodeMode 解码模式（由具体实现类定义，如硬解码/软解码）
     */
    void setDecodeMode(int decodeMode);
    
    /**
     * 获取当前解码模式
     * @return 解码模式
     */
    int getDecodeMode();
    
    /**
     * 设置播放速度
     * @param speed 倍速
     */
    void setSpeed(float speed);
    
    /**
     * 获取当前播放速度
     * @return 倍速
     */
    float getSpeed();
}
