package com.alnolix.pclservice;

import java.io.Serializable;

/**
 * Description of a file found on the device: its name, its directory path,
 * its size in bytes and whether it is a directory.
 */
public class TeliumFile implements Serializable {
	protected String   name;
	protected String   path;
	/**
	 * Boxed types, so size and directory can be null when built through the public constructor.
	 */
	protected Integer  size;
	protected Boolean  directory;
	
	/**
	 * 	Default constructor 
	 */
	TeliumFile() {
		this.name      = null;
		this.path      = null;
		// toString shows "(0 bytes)" for a default instance.
		this.size      = 0;
		this.directory = false;
	}

	/**
	 * A TeliumFile instance provides a complete description of a file found on the device.
	 */
	public TeliumFile(String name, String path, Integer size, Boolean directory) {
		this.name = name;
		this.path = path;
		this.size = size;
		this.directory = directory;
	}

	/**
	 *  Returns the file name
	 */
	public String getName() {
		return name;
	}

	/**
	 *  Returns the dir path or null if not specified
	 */
	public String getPath() {
		return path;
	}

	/**
	 *  Returns the file size in bytes
	 */
	public Integer getSize() {
		return size;
	}

	/**
	 * Returns true if the TeliumFile is a directory
	 */
	public Boolean isDirectory() {
		// May be null if constructed with null; unboxing it in a condition then throws
		// NullPointerException.
		return directory;
	}


	/**
	 * Returns a user displayable string.
	 */
	@Override
	public String toString() {
		// Null fields are left out; name "a.txt", size 12, path "/x" gives "TeliumFile: a.txt (12
		// bytes) at /x".
		String display = "TeliumFile:";
		if (null!=name) {
			display += " "+name;
		}
		if (null!=size) {
			display += " ("+size+" bytes)";
		}
		if (null!=path) {
			display += " at "+path;
		}
		return display;
	}

}
