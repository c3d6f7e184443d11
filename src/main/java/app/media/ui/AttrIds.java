/*
 * Holds thirty-three small int constants ranging from 0 to 17 and six int arrays. Every array is
 * kept in ascending order, so inserting a value shifts the position of each later entry. Only
 * attrSetE, with 18 entries, is long enough for every constant to fall within its bounds.
 */
package app.media.ui;

/**
 * Tableaux d'attributs styleable et leurs index.
 */
public final class AttrIds {

  public static final int attrIdA = 2;

  public static final int attrIdB = 0;

  public static final int attrIdC = 0;

  public static final int attrIdD = 4;

  /**
   * Values 16 and 17 (attrIdE, attrIdW) fit only attrSetE; every other array has 13 entries or
   * fewer.
   */
  public static final int attrIdE = 16;

  public static final int attrIdF = 12;

  public static final int attrIdG = 1;

  public static final int attrIdH = 6;

  public static final int attrIdI = 5;

  public static final int attrIdJ = 15;

  public static final int attrIdK = 6;

  public static final int attrIdL = 0;

  public static final int attrIdM = 7;

  public static final int attrIdN = 3;

  public static final int attrIdO = 4;

  public static final int attrIdP = 7;

  public static final int attrIdQ = 2;

  public static final int attrIdR = 2;

  public static final int attrIdS = 4;

  public static final int attrIdT = 11;

  public static final int attrIdU = 14;

  public static final int attrIdV = 5;

  public static final int attrIdW = 17;

  public static final int attrIdX = 8;

  public static final int attrIdY = 1;

  public static final int attrIdZ = 9;

  public static final int attrIdAA = 11;

  public static final int attrIdAB = 3;

  public static final int attrIdAC = 13;

  public static final int attrIdAD = 5;

  public static final int attrIdAE = 0;

  public static final int attrIdAF = 9;

  public static final int attrIdAG = 10;

  /**
   * Thirteen entries, so valid positions run from 0 to 12.
   */
  public static final int[] attrSetA = {
      0x7f040026, 0x7f040027, 0x7f040046, 0x7f040050, 0x7f0401ad,
      0x7f0401ae, 0x7f0401d4, 0x7f0401d5, 0x7f0401d6, 0x7f0401d7,
      0x7f0401d8, 0x7f040265, 0x7f040272
  };

  public static final int[] attrSetB = {
      0x7f0400f3, 0x7f0400f4, 0x7f0400f5, 0x7f0400f6, 0x7f0400f7,
      0x7f0400f8, 0x7f0400f9
  };

  /**
   * Ten entries; the five smallest values come first, which keeps the ascending order.
   */
  public static final int[] attrSetC = {
      0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570,
      0x7f0400f1, 0x7f0400fa, 0x7f0400fb, 0x7f0400fc, 0x7f040271
  };

  public static final int[] attrSetD = {
      0x7f0400a3, 0x7f0400dc, 0x7f0401cb, 0x7f0401ce, 0x7f0401e7,
      0x7f0401e8
  };

  public static final int[] attrSetE = {
      0x7f04003f, 0x7f0400a3, 0x7f0400b4, 0x7f0400dc, 0x7f040103,
      0x7f040104, 0x7f040116, 0x7f0401af, 0x7f0401cb, 0x7f0401cc,
      0x7f0401ce, 0x7f0401e6, 0x7f0401e7, 0x7f0401e8, 0x7f0401e9,
      0x7f040223, 0x7f040274, 0x7f040275
  };

  /**
   * A single entry, so 0 is its only valid position.
   */
  public static final int[] attrSetSingle = { 0x7f0401cc };
}
