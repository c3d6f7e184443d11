/*
 * Wraps the cause of a playback failure. Each of the three factory methods tags it with a category
 * code, and only renderer failures carry a real renderer index; the others use -1.
 */
package player.core;

import java.io.IOException;

/**
 * 当播放器时发生的异常接口
 */
public final class PlayerException extends Exception {

  //播放异常的类型: 0 来源错误, 1 渲染器错误, 2 未预见的错误
  public final int errorType;

  private final Throwable cause;

  /**
   * 如果是渲染器异常,那么为出现异常的渲染器的下标,其他的类型则为 -1.
   */

  public final int rendererIndex;

  private PlayerException(
      int type,
      Throwable cause,
      int rendererIndex) {
    // The cause goes to the superclass so getCause and stack traces show it.
    super(cause);
    this.errorType = type;
    this.cause = cause;
    this.rendererIndex = rendererIndex;
  }

  /** 创建新的来源异常.  */
  public static PlayerException createForSource(IOException cause) {
    return new PlayerException(0, cause, -1);
  }

  /** 创建有渲染器导致的异常. */
  public static PlayerException createForRenderer(Exception cause, int rendererIndex) {
    return new PlayerException(1, cause, rendererIndex);
  }

  /**
   * 创建未预见的异常.
   */
  static PlayerException createForUnexpected(RuntimeException cause) {
    // Package-private, so only player.core code creates it; for example, CompositeMediaClock uses
    // it when a second renderer clock is enabled.
    return new PlayerException(2, cause, -1);
  }
}
