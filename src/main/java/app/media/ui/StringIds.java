package app.media.ui;

/**
 * Classe contenant les constantes d'ID des ressources string.
 */
public final class StringIds {

  /**
   * These are compile-time constants inlined into callers. stringResolution takes width and height,
   * stringJoinPair takes two strings, and stringBitrate takes one float.
   */
  public static final int stringChannelsMono = 0x7f1000ea;

  public static final int stringIdA = 0x7f1000dd;

  public static final int stringJoinPair = 0x7f1000e8;

  public static final int stringIdB = 0x7f1000ec;

  public static final int stringIdC = 0x7f1000dc;

  public static final int stringChannelsStereo = 0x7f1000f1;

  public static final int stringChannelsSurround = 0x7f1000f2;

  public static final int stringChannels51 = 0x7f1000f3;

  public static final int stringBitrate = 0x7f1000e9;

  public static final int stringIdD = 0x7f1000de;

  public static final int stringResolution = 0x7f1000eb;

  public static final int stringIdF = 0x7f1000ed;

  public static final int stringChannels71 = 0x7f1000f4;

  public static final int stringUnknown = 0x7f1000f5;
}
