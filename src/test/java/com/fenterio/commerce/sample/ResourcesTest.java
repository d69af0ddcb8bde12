/*
 * Checks by reflection that the resources Robolectric loaded match the ids in the app's R and the
 * roam R. Every int field of every nested class is looked up by id. For each id found, its entry
 * name must equal the field name with dots turned into underscores, and its type name must equal
 * the nested class's simple name. Ids missing from the apk are skipped, but more than 150 must be
 * found. A formatted string is then checked for its argument substitution.
 */
package com.fenterio.commerce.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The resource apk that aapt builds is the one Robolectric loads, with ids pinned to the given R.java files. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyResourceInTheApkSitsAtItsGivenRValue() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        for (Class<?> r : new Class<?>[] {R.class, com.fenterio.commerce.roam.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                for (Field field : type.getDeclaredFields()) {
                    // Skips non-int fields, such as int[] arrays, which hold no single resource
                    // id.
                    if (field.getType() != int.class) continue;
                    // The fields are static, so the null receiver is enough.
                    int id = field.getInt(null);
                    String name;
                    try {
                        name = resources.getResourceEntryName(id);
                    } catch (Resources.NotFoundException notInApk) {
                        // A missing id is skipped, not failed; the count below still catches a
                        // table where almost nothing resolves.
                        continue;
                    }
                    found++;
                    // A resource named with dots, such as "a.b", appears in R as "a_b", so the
                    // name is converted before comparing.
                    assertEquals(field.getName(), name.replace('.', '_'));
                    assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                }
            }
        }
        // Guards against a pass where every lookup was skipped; the message gives the actual
        // count.
        assertTrue("resources found: " + found, found > 150);
        // "X" must fill the string's format placeholder, which shows the formatted resource text
        // is loaded as well as its id.
        assertEquals("Could not initialize because of X",
                RuntimeEnvironment.getApplication().getString(R.string.could_not_initialize_because, "X"));
    }
}
