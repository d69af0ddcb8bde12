/*
 * Decides whether the device is rooted with three checks run in order: build tags, then su binary
 * paths, then installed root-manager packages. The first hit returns true and logs a warning
 * naming what was found. Every isRooted call repeats the checks from scratch.
 */
package nornelin.security.android;

import android.content.pm.PackageManager;
import android.os.Build;

import nornelin.content.Context;
import nornelin.content.android.AndroidContext;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes a device as rooted when its build is signed with test keys, an su binary is in one of the
 * usual places, or a root management app is installed.
 */
public class AndroidRootDetection {
    private static final Logger logger = LoggerFactory.getLogger(AndroidRootDetection.class);

    private static final String TEST_KEYS = "test-keys";

    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su"
    };

    private static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.noshufou.android.su",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su"
    };

    private final android.content.Context context;

    public AndroidRootDetection(Context context) {
        // Only an AndroidContext is accepted. Any other Context fails with ClassCastException at
        // construction.
        this.context = ((AndroidContext) context).getContext();
    }

    public boolean isRooted() {
        String tags = Build.TAGS;
        // Null tags are skipped rather than counted as a hit. Tags such as "release-keys" do not
        // match.
        if (tags != null && tags.contains(TEST_KEYS)) {
            logger.warn("AndroidRootDetection: build tags {}", tags);
            return true;
        }
        for (String path : SU_PATHS) {
            // Any existing file at one of these paths counts, whether or not it can be executed.
            if (new File(path).exists()) {
                logger.warn("AndroidRootDetection: found {}", path);
                return true;
            }
        }
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : ROOT_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so reaching
                // the log line means the package is installed.
                packageManager.getPackageInfo(packageName, 0);
                logger.warn("AndroidRootDetection: found package {}", packageName);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        // The result is false only after all three checks found nothing.
        return false;
    }
}
