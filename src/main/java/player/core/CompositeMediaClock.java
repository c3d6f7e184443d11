/*
 * Combines a standalone clock with at most one renderer-supplied media clock. While the enabled
 * renderer's clock is usable, positions come from it, and syncAndGetPositionUs copies its position
 * and parameters into the standalone clock. Otherwise the standalone clock answers. Playback
 * parameter changes reach both clocks and the listener. Start, stop and reset affect only the
 * standalone clock.
 */
package player.core;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.MediaClock;
import com.google.android.exoplayer2.util.StandaloneMediaClock;

/**
 * 媒体时钟的实现形式.
 */
final class CompositeMediaClock implements MediaClock {
  /**
   * Called whenever the standalone clock adopts new parameters, either from a sync or from
   * setPlaybackParameters.
   */
  public interface PlaybackParametersListener {

    /**
     * 回调方法.
     *
     * @param playbackParameters 回调参数
     */
    void onPlaybackParametersChanged(final PlaybackParameters playbackParameters);
  }

  private final PlaybackParametersListener listener;
  private final StandaloneMediaClock standaloneClock;
  /**
   * Set and cleared together with rendererClock; a non-null rendererClock means a renderer clock
   * is enabled.
   */
  private Renderer readingRenderer;
  private MediaClock rendererClock;

  /**
   * Creates a new instance with listener for playback parameter changes and a {@link Clock}
   * to use for the standalone clock implementation.
   *
   * @param listener Listener for playback parameter changes.
   * @param clock    A {@link Clock} to use for the standalone clock implementation.
   */
  public CompositeMediaClock(PlaybackParametersListener listener, Clock clock) {
    this.listener = listener;
    standaloneClock = new StandaloneMediaClock(clock);
  }

  /**
   * For example, a renderer that has not ended and is not ready but has read its stream to the end
   * yields false, so the standalone clock is used.
   */
  private boolean shouldUseRendererClock() {
    return readingRenderer != null
        && !readingRenderer.isEnded()
        && (readingRenderer.isReady() || !readingRenderer.hasReadStreamToEnd());
  }

  /**
   * 媒体时钟同步,并且在参数变化时通知监听器.
   */
  private void syncStandaloneClock() {
    // The position is copied first, so the standalone clock continues from the renderer's position
    // once the renderer clock stops being used.
    long rendererClockPositionUs = rendererClock.getPositionUs();
    standaloneClock.resetPosition(rendererClockPositionUs);
    final PlaybackParameters rendererPlaybackParameters = rendererClock.getPlaybackParameters();
    // The listener is told only when the parameters actually differ, so repeated syncs do not
    // cause repeated callbacks.
    if (!rendererPlaybackParameters.equals(standaloneClock.getPlaybackParameters())) {
      standaloneClock.setPlaybackParameters(rendererPlaybackParameters);
      listener.onPlaybackParametersChanged(rendererPlaybackParameters);
    }
  }

  /**
   * 启用渲染器的媒体时钟.
   *
   * @param renderer 渲染器.
   * @throws PlayerException 播放异常.
   */
  public void enableRendererClock(Renderer renderer) throws PlayerException {
    MediaClock rendererMediaClock = renderer.getMediaClock();
    // A renderer without its own clock, or one whose clock is already enabled, is ignored; a
    // second, different clock while one is enabled throws.
    if (rendererMediaClock != null && rendererMediaClock != rendererClock) {
      if (rendererClock != null) {
        throw PlayerException.createForUnexpected(
            new IllegalStateException("Multiple renderer media clocks enabled."));
      }
      this.rendererClock = rendererMediaClock;
      this.readingRenderer = renderer;
      // The new clock receives the current parameters before syncing, so the sync reports a change
      // only if the renderer clock applied different ones.
      rendererClock.setPlaybackParameters(standaloneClock.getPlaybackParameters());
      syncStandaloneClock();
    }
  }

  /**
   * 同步时钟并返回播放位置.
   *
   * @return 播放位置
   */
  public long syncAndGetPositionUs() {
    if (shouldUseRendererClock()) {
      syncStandaloneClock();
      return rendererClock.getPositionUs();
    } else {
      return standaloneClock.getPositionUs();
    }
  }

  @Override
  public PlaybackParameters getPlaybackParameters() {
    // This uses the renderer clock whenever one is enabled, even when shouldUseRendererClock is
    // false, unlike getPositionUs.
    return rendererClock != null ? rendererClock.getPlaybackParameters() : standaloneClock.getPlaybackParameters();
  }

  @Override
  public long getPositionUs() {
    // This reads the position without syncing the standalone clock, unlike syncAndGetPositionUs.
    return shouldUseRendererClock() ? rendererClock.getPositionUs() : standaloneClock.getPositionUs();
  }

  @Override
  public void setPlaybackParameters(PlaybackParameters playbackParameters) {
    if (rendererClock != null) {
      rendererClock.setPlaybackParameters(playbackParameters);
      // The renderer clock may apply different values, so they are read back, letting both clocks
      // and the listener see the applied ones. The listener is called on every call, even if
      // nothing changed.
      playbackParameters = rendererClock.getPlaybackParameters();
    }
    standaloneClock.setPlaybackParameters(playbackParameters);
    listener.onPlaybackParametersChanged(playbackParameters);
  }

  /**
   * 停用渲染器的媒体时钟
   *
   * @param renderer 渲染器
   */
  public void disableRendererClock(Renderer renderer) {
    // Disabling any renderer other than the one whose clock is enabled does nothing.
    if (renderer == readingRenderer) {
      rendererClock = null;
      readingRenderer = null;
    }
  }

  /**
   * 启动媒体时钟.
   */
  public void start() {
    standaloneClock.start();
  }

  /**
   * 重置媒体时钟的位置.
   *
   * @param positionUs 播放位置
   */
  public void resetPosition(long positionUs) {
    standaloneClock.resetPosition(positionUs);
  }

  /**
   * 关闭播放器时钟.
   */
  public void stop() {
    standaloneClock.stop();
  }
}
