/*
 * Builds the printer command byte arrays used by the printer class. Only alignment produces
 * non-empty bytes; every other helper returns an empty array.
 */
package com.fenterio.commerce;

class StarMobile {

  public static byte[] getBlankBytes()
  {
    return new byte[] { };
  }

  /**
   * Left, Center and Right map to 0, 1 and 2 as the last byte of a three-byte command; for
   * example, Center gives {0x1b, 0x61, 0x01}. A null alignment throws NullPointerException at the
   * switch.
   */
  public static byte[] getAlignmentBytes(Alignment alignment)
  {
    byte val = 0;
    switch (alignment)
    {
      case Left:
        val = 0x00;
        break;
      case Center:
        val = 0x01;
        break;
      case Right:
        val = 0x02;
        break;
    }

    return new byte[]{0x1b,0x61, val};
  }

  public static byte[] getSpacerBytes() { return new byte[] { }; }

  public static byte[] getCodePageBytes() { return new byte[] { }; }

  public static byte[] getPrintRegionBytes() { return new byte[] { }; }

  public static byte[] getEmphasizedBytes(boolean on) { if (on) return new byte[]{  }; else return new byte[]{  }; }

  public static byte[] getBigFontBytes(boolean on) { if (on) return new byte[]{  }; else return new byte[]{ }; }

  public enum Alignment
  {
    Left,
    Center,
    Right
  }

}
