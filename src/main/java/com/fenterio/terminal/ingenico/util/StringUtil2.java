/*
 * Null-safe blank check used before hex parsing, plus a shared UTF-8 charset.
 */
package com.fenterio.terminal.ingenico.util;

import java.nio.charset.Charset;

public final class StringUtil2 {

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public static boolean isNotBlank(String checkMe) {
        return checkMe != null && !checkMe.trim().isEmpty();
    }
}
