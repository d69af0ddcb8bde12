package com.fenterio.terminal.ingenico.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil {


    public static boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * This will write an InputStream to a new temporary file.
     *
     * @param is the input stream to write
     * @param deleteOnExit whether the temporary file should be deleted when the JVM exits
     * @return File with the content of the input stream written to it.
     * @throws IOException if the file could not be created or written
     */
    public static File writeToTempFile(InputStream is, boolean deleteOnExit) throws IOException {
        // The file is created in the default temp directory with the prefix "resource" and,
        // because the suffix is null, the default ".tmp" suffix.
        File tempFile = File.createTempFile("resource", null);
        try (OutputStream os = new FileOutputStream(tempFile)) {
            if (deleteOnExit) {
                tempFile.deleteOnExit();
            }
            byte[] buf = new byte[4096];
            int size;
            // This copies until end of stream. The input stream is read but never closed here, so
            // the caller keeps ownership of it.
            while ((size = is.read(buf)) > 0) {
                os.write(buf, 0, size);
            }

        } catch (IOException ex) {
            // try-with-resources has already closed the output stream before this catch runs, so
            // the delete is not blocked by an open handle.
            tempFile.delete(); // we toss out the file if we couldn't write it.
            throw ex;
        }
        return tempFile;
    }

}
