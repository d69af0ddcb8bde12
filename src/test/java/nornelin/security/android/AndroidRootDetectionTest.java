/*
 * Checks AndroidRootDetection under Robolectric by setting the shadowed build tags and installed
 * packages before each check. Release-keys alone is expected to be clean, while test-keys or an
 * installed root-manager package is expected to count as rooted.
 */
package nornelin.security.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import nornelin.content.android.AndroidContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AndroidRootDetectionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private boolean isRooted() {
        return new AndroidRootDetection(new AndroidContext(app)).isRooted();
    }

    @Test
    public void releaseBuildWithoutRootIsNotRooted() {
        ShadowBuild.setTags("release-keys");
        assertFalse(isRooted());
    }

    @Test
    public void testKeysBuildIsRooted() {
        ShadowBuild.setTags("test-keys");
        assertTrue(isRooted());
    }

    @Test
    public void installedRootManagerIsRooted() {
        // The tags stay release-keys so that only the installed package can make the result true.
        ShadowBuild.setTags("release-keys");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(isRooted());
    }
}
