/*
 * Immutable pair of non-negative microsecond tolerances giving how far before and after a seek
 * target the resolved position may land. Long.MAX_VALUE on one side means no bound on that side,
 * which the presets combine into exact, nearest and one-sided sync seeks. DEFAULT is the same
 * instance as EXACT. Equality and hashing compare values, so equal tolerances built separately
 * match the presets.
 */
package player.core;

import com.google.android.exoplayer2.util.Assertions;

/**
 * 确认搜索位置是否可以是一个范围.
 */
public final class SeekTolerance {

  /**
   * 精确值.
   */
  public static final SeekTolerance EXACT = new SeekTolerance(/* toleranceBeforeUs= */ 0, /* toleranceAfterUs= */ 0);

  /**
   * 最近的同步样本
   */
  public static final SeekTolerance CLOSEST_SYNC =
      new SeekTolerance(/* toleranceBeforeUs= */ Long.MAX_VALUE, /* toleranceAfterUs= */ Long.MAX_VALUE);

  /**
   * 之前同步样本.
   */
  public static final SeekTolerance PREVIOUS_SYNC =
      new SeekTolerance(/* toleranceBeforeUs= */ Long.MAX_VALUE, /* toleranceAfterUs= */ 0);

  /**
   * 接下来的同步样本.
   */
  public static final SeekTolerance NEXT_SYNC =
      new SeekTolerance(/* toleranceBeforeUs= */ 0, /* toleranceAfterUs= */ Long.MAX_VALUE);

  /**
   * 默认搜索调节.
   */
  public static final SeekTolerance DEFAULT = EXACT;

  /**
   * 在目标之前搜索容差.
   */
  public final long toleranceBeforeUs;

  /**
   * 在目标之后搜索容差.
   */
  public final long toleranceAfterUs;

  /**
   * 创建一个新的SeekTolerance
   * 详细搜索起来的设定值可以是一个可接受的范围.
   *
   * @param toleranceBeforeUs 在目标之前搜索容差
   * @param toleranceAfterUs  在目标之后搜索容差
   */
  public SeekTolerance(long toleranceBeforeUs, long toleranceAfterUs) {
    // A negative tolerance makes checkArgument throw IllegalArgumentException.
    Assertions.checkArgument(toleranceBeforeUs >= 0);
    Assertions.checkArgument(toleranceAfterUs >= 0);
    this.toleranceBeforeUs = toleranceBeforeUs;
    this.toleranceAfterUs = toleranceAfterUs;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    SeekTolerance other = (SeekTolerance) obj;
    // Because equality compares values, new SeekTolerance(0, 0) equals EXACT.
    return toleranceBeforeUs == other.toleranceBeforeUs && toleranceAfterUs == other.toleranceAfterUs;
  }

  @Override
  public int hashCode() {
    // The casts keep the low 32 bits, so Long.MAX_VALUE becomes -1. CLOSEST_SYNC hashes to -31 +
    // -1 = -32, PREVIOUS_SYNC to -31, and NEXT_SYNC to -1.
    return (((int) toleranceBeforeUs) * 31) + ((int) toleranceAfterUs);
  }
}
