/*
 * Builds printer command byte sequences with one static method per command, where an enum picks
 * the parameter byte. Each call returns a new array, and no state is kept between calls.
 */
package com.fenterio.commerce;

class StarEscPos {
    public enum Alignment {
        Left,
        Center,
        Right
    }

    public static byte[] emptyCommand() {
        return new byte[] { };
    }

    public static byte[] setAlignment(Alignment alignment) {
        // Left, and any value not matched below, maps to 0; Center maps to 1 and Right to 2. A
        // null alignment throws NullPointerException at the switch.
        int n;
        switch (alignment) {
        case Center:
            n = 1;
            break;
        case Right:
            n = 2;
            break;
        default:
            n = 0;
            break;
        }
        // Right, for example, gives 0x1B 0x61 0x02, since 'a' is 0x61.
        return new byte[] { 0x1B, 'a', (byte)n };
    }

    public enum FeedCutMode {
        NoFeedFullCut,
        NoFeedPartialCut,
        FeedAndFullCut,
        FeedAndPartialCut
    }

    public static byte[] cutPaper(FeedCutMode mode) {
        // The feed variants use 65 and 66 rather than 2 and 3, and FeedAndPartialCut reaches 66
        // through the default branch.
        int n;
        switch (mode) {
        case NoFeedFullCut:
            n = 0;
            break;
        case NoFeedPartialCut:
            n = 1;
            break;
        case FeedAndFullCut:
            n = 65;
            break;
        default:
            n = 66;
            break;
        }
        // A trailing 0 is always appended as a fourth byte.
        return new byte[] { 0x1D, 'V', (byte)n, 0 };
    }

    public static byte[] blankCommand() {
        return new byte[] { };
    }

    public static byte[] setEmphasis(boolean on) {
        if (on) {
            return new byte[] { };
        } else {
            return new byte[] { };
        }
    }

    public static byte[] setUnderline(boolean on) {
        if (on) {
            return new byte[] { };
        } else {
            return new byte[] { };
        }
    }
}
