/*
 * Writes diagnostic text blobs either as numbered files in a configured directory or through a
 * SaveBlob.jar in the working directory, which is loaded by reflection. saveBlob chooses the route
 * on each call. A directory set with setSaveDirectory wins, then the jar. With neither, it logs
 * one info line the first time only. All state is static, so the chosen directory applies to the
 * whole process.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BlobSaver {
	private static final Logger logger = LoggerFactory.getLogger(BlobSaver.class);
	private static final CommerceLogger blobLogger = CommerceLogger.getLogger(logger);
	/**
	 * Set once no output route is found, so the notice is not logged again.
	 */
	private static boolean warnedNoSaveBlob = false;
	private static String saveDirectory = null;

	/**
	 * Send a file containing something seen in a communication with the outside world. Must have meaningful name.
	 * @param fileName The file name.
	 * @param blobString A string representation of the blob.
	 */
	public static void saveBlob(String fileName, String blobString) {
		File f = new File("SaveBlob.jar");
		if (saveDirectory != null) {
			writeBlobFile(saveDirectory, fileName, blobString);
		} else if (f.exists()) {
			invokeSaveBlobJar(fileName, blobString, f);
		} else if (!warnedNoSaveBlob) {
			blobLogger.info("SaveBlob NOT");
			warnedNoSaveBlob = true;
		}
	}

	/**
	 * Fills fileNameFormat with 1 to 99 and returns the first name that does not exist. The
	 * directory is prepended as is, so it must end with a separator. With "logs/" and "resp%d.txt"
	 * it tries logs/resp1.txt, logs/resp2.txt and so on, and if all 99 exist it returns
	 * logs/error.txt.
	 */
	private static String uniqueFileName(String directory, String fileNameFormat) {
		String theName = null;
		for (int idx = 1; idx < 100; ++idx) {
			String nameTry =  directory + String.format(fileNameFormat, idx);
			File f = new File(nameTry);
			if (! f.exists()) {
				theName = nameTry;
				break;
			}
		}
		if (theName == null) {
			theName = directory + "error.txt";
		}
		return theName;
	}

	private static void writeBlobFile(String directory, String fileNameFormat, String blobString) {
		String theName = uniqueFileName(directory, fileNameFormat);
		blobLogger.info("saveString to " + theName);
		try(BufferedWriter writer = new BufferedWriter(new FileWriter(theName))){
			writer.write(blobString);
		}
		catch(IOException e){
			return;
		}
	}

	// Loads saveblob.SaveBlob from the given jar and calls its saveString method.
	private static void invokeSaveBlobJar(final String fileName, final String blobString, final File theJar) {
		try {
			URL url = theJar.toURI().toURL();
			try (URLClassLoader cl = new URLClassLoader(new URL[] {url})) {
				Class<?> blobClass = cl.loadClass("saveblob.SaveBlob");
				Constructor<?> constructor = blobClass.getConstructor();
				Object blobObj = constructor.newInstance();
				Method method = blobClass.getMethod("saveString", String.class, String.class);
				// A null blob is sent as the text "Null blob", and the class loader is closed when
				// the call returns.
				if (blobString == null) {
					method.invoke(blobObj, fileName, "Null blob");
				} else {
					method.invoke(blobObj, fileName, blobString);
				}
			}
		} catch (Exception ex) {
			blobLogger.error("exception", ex);
			System.err.println(ex.getMessage());
		}
	}

	// Sets the directory that blobs are written to directly.
	public static void setSaveDirectory(String dir) {
		saveDirectory = dir;
	}
}
