/*
 * Holds a WAV stream's format fields and the data chunk's byte range, and converts between byte
 * positions and playback time. Time scales linearly with bytesPerSecond, and seek offsets are
 * rounded down to whole blocks. dataStart and dataSize stay zero until setDataRange is called.
 * Until then isSeekable is false and getEndPosition is unset.
 */
package audio.wav;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;

import com.google.android.exoplayer2.util.Util;

final class WavSeekMap implements SeekMap {

  private final int blockAlign;
  private final int encoding;
  private final int channels;
  private final int bitsPerSample;
  private final int bytesPerSecond;
  private final int sampleRate;
  private long dataStart;
  private long dataSize;

  public WavSeekMap(
      int channels,
      int sampleRate,
      int bytesPerSecond,
      int blockAlign,
      int bitsPerSample,
      int encoding) {
    this.channels = channels;
    this.sampleRate = sampleRate;
    this.bytesPerSecond = bytesPerSecond;
    this.blockAlign = blockAlign;
    this.bitsPerSample = bitsPerSample;
    this.encoding = encoding;
  }

  public long getTimeUsForPosition(long position) {
    // Positions before dataStart map to 0. Example: dataStart 44, 176400 bytes per second and
    // position 176444 give 1000000 us.
    return Math.max(0, position - dataStart) * C.MICROS_PER_SECOND / bytesPerSecond;
  }

  @Override
  public long getDurationUs() {
    // Whole frames divided by the sample rate: 352800 bytes at block align 4 and 44100 Hz give
    // 2000000 us.
    return dataSize / blockAlign * C.MICROS_PER_SECOND / sampleRate;
  }

  @Override
  public SeekPoints getSeekPoints(long timeUs) {
    long positionOffset = (timeUs * bytesPerSecond) / C.MICROS_PER_SECOND;
    // Example at 176400 bytes per second and block align 4: 500 us gives 88.2, truncated to 88,
    // already a multiple of 4. The constraint then keeps the offset between the first and the last
    // block.
    positionOffset = (positionOffset / blockAlign) * blockAlign;
    positionOffset = Util.constrainValue(positionOffset, 0, dataSize - blockAlign);
    long seekPosition = dataStart + positionOffset;
    long seekTimeUs = getTimeUsForPosition(seekPosition);
    SeekPoint seekPoint = new SeekPoint(seekTimeUs, seekPosition);
    // When rounding lands before the target and a later block exists, a second point one block on
    // brackets timeUs; above, position 132 maps to 498 us, so 136 is added.
    if (seekTimeUs < timeUs && positionOffset != dataSize - blockAlign) {
      long secondSeekPosition = seekPosition + blockAlign;
      long secondSeekTimeUs = getTimeUsForPosition(secondSeekPosition);
      SeekPoint secondSeekPoint = new SeekPoint(secondSeekTimeUs, secondSeekPosition);
      return new SeekPoints(seekPoint, secondSeekPoint);
    }
    return new SeekPoints(seekPoint);
  }

  public void setDataRange(long dataStart, long dataSize) {
    this.dataStart = dataStart;
    this.dataSize = dataSize;
  }

  public long getEndPosition() {
    return isSeekable() ? dataStart + dataSize : C.POSITION_UNSET;
  }

  public boolean isAlwaysSeekable() {
    return true;
  }

  public int getBitrate() {
    // Bits per second: 44100 Hz, 16 bits and 2 channels give 1411200.
    return sampleRate * bitsPerSample * channels;
  }

  public int getChannels() {
    return channels;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  // True once both the start and the size of the data chunk are known.
  public boolean isSeekable() {
    return dataStart != 0 && dataSize != 0;
  }

  public int getBlockAlign() {
    return blockAlign;
  }

  public int getEncoding() {
    return encoding;
  }
}
