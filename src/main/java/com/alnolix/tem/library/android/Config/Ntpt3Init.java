/*
 * Builds a fixed tree of directories under the app's private files directory: update/tms/config,
 * log, import, export and packages. Log, import and export each get reader and mobile sub-folders.
 * CreateSandBox runs each step in turn and ignores every mkdirs result, so it neither reports nor
 * throws when a directory cannot be made. The reader and mobile sub-folders are attempted only
 * when their parent was missing at the time of its check, so a parent that already exists without
 * them stays that way. Running it again on a complete tree changes nothing.
 */
package com.alnolix.tem.library.android.Config;

import android.content.Context;

import java.io.File;

public class Ntpt3Init {
    /**
     * Leaf names appended after the log, import or export path, giving for example
     * <filesDir>/update/tms/log/reader.
     */
    public static final String SANDBOX_MOBILE_PATH =  "/mobile";
    public static final String SANDBOX_READER_PATH =  "/reader";
    /**
     * Relative to getFilesDir(). Each starts with a slash, so concatenation gives, for example,
     * <filesDir>/update/tms/config.
     */
    public static final String SANDBOX_CONF_PATH =    "/update/tms/config";
    public static final String SANDBOX_PACKAGES_PATH =   "/update/tms/packages";
    public static final String SANDBOX_LOG_PATH =     "/update/tms/log";
    public static final String SANDBOX_IMPORT_PATH =  "/update/tms/import";
    public static final String SANDBOX_EXPORT_PATH =  "/update/tms/export";

    /**
     * Used only to get the files directory, read once at the start of each CreateSandBox call.
     */
    private Context context;

    public Ntpt3Init (Context context) {
        this.context = context;
    }

    /**
     * Has no early return, so a directory that cannot be created does not stop the steps after it.
     */
    public void CreateSandBox () {
        String baseAppPath = this.context.getFilesDir().getAbsolutePath(), targetPath;
        File sandBoxPathObj;

        //create the config directory
        targetPath = baseAppPath + SANDBOX_CONF_PATH;
        sandBoxPathObj = new File(targetPath);
        // mkdirs also creates the missing update and tms parents on the first step, so the later
        // top-level paths need only their last segment.
        if (!(sandBoxPathObj.exists() && sandBoxPathObj.isDirectory())) {
            sandBoxPathObj.mkdirs();
        }

        //create the log directory
        targetPath = baseAppPath + SANDBOX_LOG_PATH;
        sandBoxPathObj = new File(targetPath);
        if (!(sandBoxPathObj.exists() && sandBoxPathObj.isDirectory())) {
            sandBoxPathObj.mkdirs();

            //create the log sub-folder for the reader
            targetPath = baseAppPath + SANDBOX_LOG_PATH + SANDBOX_READER_PATH;
            // On a fresh install this path is <filesDir>/update/tms/log/reader, made right after
            // its parent.
            sandBoxPathObj = new File(targetPath);
            if (!(sandBoxPathObj.exists() && sandBoxPathObj.isDirectory())) {
                sandBoxPathObj.mkdirs();
            }

            //create the log sub-folder for the mobile
            targetPath = baseAppPath + SANDBOX_LOG_PATH + SANDBOX_MOBILE_PATH;
            sandBoxPathObj = new File(targetPath);
            if (!(sandBoxPathObj.exists() && sandBoxPathObj.isDirectory())) {
                sandBoxPathObj.mkdirs();
            }
        }

        //create the import directory
        targetPath = baseAppPath + SANDBOX_IMPORT_PATH;
        sandBoxPathObj = new File(targetPath);
        if (!(sandBoxPathObj.exists() && sandBoxPathObj.isDirectory())) {
            sandBoxPathObj.mkdirs();

            //create the import sub-folder for the reader
            targetPath = baseAppPath + SANDBOX_IMPORT_PATH + SANDBOX_READER_PATH;
            sandBoxPathObj = new File(targetPath);
            if (!(sandBoxPathObj.exists() && sandBoxPathObj.isDirectory())) {
                sandBoxPathObj.mkdirs();
            }

            //create the import sub-folder for the mobile
            targetPath = baseAppPath + SANDBOX_IMPORT_PATH + SANDBOX_MOBILE_PATH;
            sandBoxPathObj = new File(targetPath);
            if (!(sandBoxPathObj.exists() && sandBoxPathObj.isDirectory())) {
                sandBoxPathObj.mkdirs();
            }
        }

        //create the export directory
        targetPath = baseAppPath + SANDBOX_EXPORT_PATH;
        sandBoxPathObj = new File(targetPath);
        if (!(sandBoxPathObj.exists() && sandBoxPathObj.isDirectory())) {
           sandBoxPathObj.mkdirs();

           //create the export sub-folder for the reader
           targetPath = baseAppPath + SANDBOX_EXPORT_PATH + SANDBOX_READER_PATH;
           sandBoxPathObj = new File(targetPath);
           if (!(sandBoxPathObj.exists() && sandBoxPathObj.isDirectory())) {
               sandBoxPathObj.mkdirs();
           }

           //create the export sub-folder for the mobile
           targetPath = baseAppPath + SANDBOX_EXPORT_PATH + SANDBOX_MOBILE_PATH;
           sandBoxPathObj = new File(targetPath);
           if (!(sandBoxPathObj.exists() && sandBoxPathObj.isDirectory())) {
               sandBoxPathObj.mkdirs();
           }
        }

        //create the packages directory
        targetPath = baseAppPath + SANDBOX_PACKAGES_PATH;
        sandBoxPathObj = new File(targetPath);
        // Packages is the last step and has no reader or mobile sub-folders.
        if (!(sandBoxPathObj.exists() && sandBoxPathObj.isDirectory())) {
            sandBoxPathObj.mkdirs();
        }
    }
}
