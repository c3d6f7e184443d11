package player.core;

import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoDecoderOutputBufferRenderer;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;
import com.google.android.exoplayer2.video.VideoListener;

import player.output.Sink;

/**
 * 一个媒体播放器.
 */
public interface Player {

  /** 播放器事件的监听器.  */
  interface EventListener {

      /**
       * 在播放器的状态或是否准备开始播放改变时调用.
       *
       * @param playWhenReady 是否准备开始播放
       * @param playbackState 播放器的状态
       */
      void onPlayerStateChanged(boolean playWhenReady, int playbackState);

      /**
       * 回调方法.
       *
       * @param repeatMode 重复格式.
       */
      void onRepeatModeChanged(int repeatMode);

    /**
     * 随机播放模式改变时调用.
     *
     * @param shuffleModeEnabled 是否启用随机播放模式
     */
    void onShuffleModeEnabledChanged(boolean shuffleModeEnabled);

    /**
     * 播放出错时调用.
     *
     * @param error 播放异常
     */
    void onPlayerError(PlayerException error);

    /**
     * 当一个位置不连续发生时被调用.
     *
     * @param reason 原因
     */
    void onPositionDiscontinuity(int reason);

    /**
     * 当播放器的时间轴发生了变化时调用.
     *
     * @param timeline       当前的时间轴
     * @param manifest       当前的媒体元数据
     * @param reason         时间轴改变的原因
     */
    void onTimelineChanged(Timeline timeline, Object manifest, int reason);

    /**
     * 当可用或选中的轨道改变时调用.
     *
     * @param trackGroups     所有的轨道组
     * @param trackSelections 选中的轨道
     */
    void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

    /**
     * 若加载的状态改变了调用
     *
     * @param isLoading 是否正在加载
     */
    void onLoadingChanged(boolean isLoading);

    /**
     * 当播放参数改变时调用
     *
     * @param playbackParameters 新的播放参数
     */
    void onPlaybackParametersChanged(PlaybackParameters playbackParameters);

    /**
     * 当跳转处理完成时调用.
     */
    void onSeekProcessed();
  }

  /**
   * 定义一个可以设置的播放对象Sink.
   */
  interface SinkComponent {

    /**
     * 设置输出通道 .
     *
     * @param sink 输出通道
     */
    void addSink(Sink sink);

    /**
     * 移除这个输出通道.
     *
     * @param sink 输出通道
     */
    void removeSink(Sink sink);
  }

  /**
   * 视频播放组件.
   */
  interface VideoComponent {

    /**
     * 设置播放的界面视图.
     *
     * @param surfaceView 绘画界面对象
     */
    void setVideoSurfaceView(SurfaceView surfaceView);

    /**
     * 移除播放对象界面.
     *
     * @param surfaceView 播放对象界面
     */
    void clearVideoSurfaceView(SurfaceView surfaceView);

    /**
     * 移除播放对象的纹理视图.
     *
     * @param textureView 纹理视图
     */
    void clearVideoTextureView(TextureView textureView);

    /**
     * 设置播放的纹理视图.
     *
     * @param textureView 纹理视图
     */
    void setVideoTextureView(TextureView textureView);

    /**
     * 设置播放的界面对象.
     *
     * @param surface 界面对象的容器
     */
    void setVideoSurface(Surface surface);

    /**
     * 清理输出界面.
     *
     * @param surface 输出界面
     */
    void clearVideoSurface(Surface surface);

    /**
     * 设置当前播放容器.
     *
     * @param videoDecoderOutputBufferRenderer 内置容器
     */
    void setVideoDecoderOutputBufferRenderer(
        VideoDecoderOutputBufferRenderer videoDecoderOutputBufferRenderer);

    /**
     * 清理播放容器.
     *
     * @param videoDecoderOutputBufferRenderer 播放容器
     */
    void clearVideoDecoderOutputBufferRenderer(
        VideoDecoderOutputBufferRenderer videoDecoderOutputBufferRenderer);

    /**
     * 设置视频监听器
     *
     * @param listener 视频监听器
     */
    void addVideoListener(VideoListener listener);

    /**
     * 移除视频监听器
     *
     * @param listener 视频监听器
     */
    void removeVideoListener(VideoListener listener);

    /**
     * 添加视频帧数据的监听器.
     *
     * @param listener 监听器回调
     */
    void addVideoFrameListener(VideoFrameMetadataListener listener);

    /**
     * 移除视频帧数据的监听器.
     *
     * @param listener 监听器回调
     */
    void removeVideoFrameListener(VideoFrameMetadataListener listener);
  }

  /**
   * 返回当前播放器播放的 {@link Looper}
   */
  Looper getApplicationLooper();

  /**
   * 添加播放器事件监听器.
   *
   * @param listener 监听器
   */
  void addListener(EventListener listener);

  /**
   * 删除EventListener方法.
   *
   * @param listener 监听器
   */
  void removeListener(EventListener listener);

  /**
   * 返回当前正在播放所处的状态.
   */
  int getPlaybackState();

  /**
   * 当播放过程有异常,可以获取返回字段.
   */
  PlayerException getPlaybackError();

  /**
   * 设置为是否准备播放.
   *
   * @param playWhenReady 是否播放
   */
  void setPlayWhenReady(boolean playWhenReady);

  /**
   * 返回是否准备好时即播放.
   */
  boolean getPlayWhenReady();

  /** 返回重复模式.  */
  int getRepeatModeValue();

  /** 返回是否启用随机播放模式.  */
  boolean getShuffleModeEnabled();

  /**
   * 返回当前的播放参数.
   */
  PlaybackParameters getPlaybackParameters();

  /**
   * 设置是否启用随机播放模式.
   *
   * @param shuffleModeEnabled 是否启用随机播放模式
   */
  void setShuffleModeEnabled(boolean shuffleModeEnabled);

  /**
   * 返回当前窗口的索引.
   */
  int getCurrentWindowIndex();

  /** 返回下一个窗口的索引. */
  int getNextWindowIndex();

  /** 是否有下一个窗口. */
  boolean hasNext();

  /** 是否有上一个窗口. */
  boolean hasPrevious();

  /**
   * 返回当前时段的索引.
   */
  int getCurrentPeriodIndex();

  /**
   * 返回当前播放位置.
   */
  long getCurrentPosition();

  /**
   * 返回已缓冲到的位置.
   */
  long getBufferedPosition();

  /**
   * 返回已缓冲的百分比.
   */
  int getBufferedPercentage();

  /**
   * 返回当前窗口的时长.
   */
  long getDuration();

  /**
   * 返回当前时间轴的结束位置.
   */
  long getCurrentTimelineEndPosition();

  /**
   * 返回内容的缓冲位置.
   */
  long getContentBufferedPosition();

  /**
   * Counterpart of getBufferedPosition that reports an amount of buffered media rather than a
   * position.
   */
  long getTotalBufferedDuration();

  /**
   * 返回渲染器的数量.
   */
  int getRendererCount();

  /**
   * 返回指定下标的渲染器的类型.
   *
   * @param index 索引
   */
  int getRendererType(int index);

  /** 返回当前的轨道组.  */
  TrackGroupArray getCurrentTrackGroups();

  /** Returns the {@link TrackSelectionArray} for the current position in the media. */
  TrackSelectionArray getCurrentTrackSelections();

  /** Returns the current {@link Timeline}. */
  Timeline getCurrentTimeline();

  /**
   * Returns the {@link VideoComponent} of this player.
   */
  VideoComponent getVideoComponent();

  /**
   * 返回输出通道组件.
   */
  SinkComponent getAudioComponent();

  /**
   * The same loading state is reported to listeners through EventListener.onLoadingChanged.
   */
  boolean isLoading();

  /**
   * 设置重复模式.
   *
   * @param repeatMode 重复模式
   */
  void setRepeatMode(int repeatMode);

  /**
   * 跳转到指定窗口的位置.
   *
   * @param windowIndex 当前的播放索引
   * @param positionMs  位置
   */
  void seekTo(int windowIndex, long positionMs);

  /**
   * 是否停止播放器.
   *
   * @param reset 是否停止播放器和移除播放的缓冲时间
   */
  void stop(boolean reset);
}
