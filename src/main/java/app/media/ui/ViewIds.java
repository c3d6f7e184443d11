/*
 * Holds twenty compile-time int constants that together cover every value from 0x7f0a018a to
 * 0x7f0a019d exactly once, though not in declaration order. Being static final primitives, they
 * are copied into referencing code, so changing one requires rebuilding those callers.
 */
package app.media.ui;

/**
 * Classe contenant les constantes d'ID des vues.
 */
public final class ViewIds {

  public static final int viewIdA = 0x7f0a018f;

  public static final int viewIdB = 0x7f0a018b;

  public static final int viewIdC = 0x7f0a018d;

  public static final int viewIdD = 0x7f0a0191;

  /**
   * Lowest value of the set; viewIdH holds the highest.
   */
  public static final int viewIdE = 0x7f0a018a;

  public static final int viewIdF = 0x7f0a0199;

  public static final int viewIdG = 0x7f0a0193;

  public static final int viewIdH = 0x7f0a019d;

  public static final int viewIdI = 0x7f0a019a;

  public static final int viewIdJ = 0x7f0a0194;

  public static final int viewIdK = 0x7f0a019c;

  public static final int viewIdL = 0x7f0a019b;

  public static final int viewIdM = 0x7f0a0198;

  public static final int viewIdN = 0x7f0a0195;

  public static final int viewIdO = 0x7f0a018e;

  public static final int viewIdP = 0x7f0a018c;

  public static final int viewIdQ = 0x7f0a0190;

  public static final int viewIdR = 0x7f0a0192;

  public static final int viewIdS = 0x7f0a0196;

  public static final int viewIdT = 0x7f0a0197;
}
