package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric, like the SDK start tests: a JNI library can be bound to one class loader only.
@RunWith(RobolectricTestRunner.class)
public class TlvDictionaryTranslatorTest {

    @Test
    public void tagsAndValuesBecomeBerTlvHex() throws Exception {
        TlvDictionaryTranslator.initialize();

        StringBuilder track = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            track.append("AB");
        }
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("9F02", "000000001000");
        tags.put("5F57", "01");
        tags.put("D0", track.toString());
        tags.put("9F26", null);
        tags.put("38", "000123");

        // 200 value bytes need the long length form 81 C8; the null value is left out.
        assertEquals("9F0206000000001000" + "5F570101" + "D081C8" + track + "3803000123",
                TlvDictionaryTranslator.translateToString(tags));
    }
}
