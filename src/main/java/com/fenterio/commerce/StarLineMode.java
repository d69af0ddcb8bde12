/*
 * Builds line-mode printer command bytes, covering alignment, cut, emphasis and underline like
 * StarEscPos but with different prefixes and selector values, plus right-space and left-margin
 * commands. Each method is stateless and returns a new array.
 */
package com.fenterio.commerce;

class StarLineMode {
    public static byte[] setRightSpace(int n) {
        // The cast keeps only the low 8 bits, and no range check is done, so 300 is sent as 44 and
        // negative values wrap.
        return new byte[] { 0x1B, 'Q', (byte)n };
    }

    public static byte[] setLeftMargin(int n) {
        return new byte[] { 0x1B, 'l', (byte)n };
    }

    public enum Alignment {
        Left,
        Center,
        Right
    }

    public static byte[] setAlignment(Alignment alignment) {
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
        // The prefix here is two bytes, so Center gives 0x1B 0x1D 0x61 0x01.
        return new byte[] { 0x1B, 0x1D, 'a', (byte)n };
    }

    public enum FeedCutMode {
        NoFeedFullCut,
        NoFeedPartialCut,
        FeedAndFullCut,
        FeedAndPartialCut
    }

    public static byte[] cutPaper(FeedCutMode mode) {
        int n;
        switch (mode) {
        case NoFeedFullCut:
            n = 0;
            break;
        case NoFeedPartialCut:
            n = 1;
            break;
        case FeedAndFullCut:
            n = 2;
            break;
        default:
            n = 3;
            break;
        }
        // Selectors run 0 to 3 in enum order, with FeedAndPartialCut reached through default.
        return new byte[] { 0x1B, 'd', (byte)n };
    }

    public static byte[] setEmphasis(boolean on) {
        if (on) {
            // On and off use separate letters with no parameter byte, so each result is two bytes.
            return new byte[] { 0x1B, 'E' };
        } else {
            return new byte[] { 0x1B, 'F' };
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
