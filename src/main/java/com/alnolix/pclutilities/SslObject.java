package com.alnolix.pclutilities;

import java.io.File;
import java.io.Serializable;

/**
 * Define an object associated with the SSL
 * The class is used to communicate with the SSL setting Activity 
 */
public class SslObject implements Serializable {

	/**
	 * default serial ID of the class
	 */
	private static final long serialVersionUID = 1L;
    
	/**
	 * Name of intent action to notify on SSL communication setting completion
	 */    
    public static final String ACTION_SSL_NOTIFY	= "com.alnolix.pclservice.intent.action.SSL_NOTIFY";

    /**
	 * Name of the intent extra data for SSL settings states
	 */  
    public static final String EXTRA_SSL_STATE	= "SSL_STATE";
	
	/**
	 * Each constructor fills only its own fields and leaves the rest null, so which getters return
	 * null depends on the constructor used.
	 */
	private String mPackageName = null;
	private String mName = null;
	private String mPassword = null;
	private String mOldPath = null;

	/**
	 * Create a class with the SSL settings of the PCLink device
	 * 
	 * @param file File of the certificate
	 * @param password Password associated to the certificate
	 */
	public SslObject(File file, String password) {
		// A null file throws NullPointerException here. The package name and certificate name stay
		// null with this constructor.
		mOldPath = file.getPath();
		mPassword = password;
	}

	/**
	 * Create a class with the SSL settings of the PCLink device
	 * 
	 * @param package_ Name of the package associated to the device setting
	 * @param certificateName Path of the certificate file
	 * @param certificatePassword Password associated to the certificate
	 */
	public SslObject(String package_, String certificateName, String certificatePassword) {
		// The path stays null with this constructor, so getPath() returns null until setFile is
		// called.
		mPackageName = package_;
		mName = certificateName;
		mPassword = certificatePassword;
	}
	
	/**
	 * Get the path of the certificate file associated to the device
	 * 
	 * @return A String representing the path of the previous used certificate, null otherwise
	 */
	public String getPath() {
		return mOldPath;
	}
	
	/**
	 * Set the path of the certificate file
	 * 
	 * @param file File representing the path of the certificate of the device 
	 */
	public void setFile(File file) {
		// A null file throws NullPointerException. The path cannot be reset to null through this
		// setter.
		mOldPath = file.getPath();
	}	

	/**
	 * Get the name of the certificate associated to the device
	 * 
	 * @return Name of the certificate if available, null otherwise
	 */
	public String getName() {
		return mName;
	}
	
	/**
	 * Set the name of the certificate
	 * 
	 * @param name The certificate name to be set
	 */
	public void setName(String name) {
		mName = name;
	}	

	/**
	 * Get the password of the certificate associated to the device
	 * 
	 * @return Password of the certificate if available, null otherwise
	 */
	public String getPassword() {
		return mPassword;
	}
	
	/**
	 * Set the password of the certificate
	 * 
	 * @param password The certificate password to be set
	 */
	public void setPassword(String password) {
		mPassword = password;
	}	

	/**
	 * Get the name of the package associated to the SSL device setting
	 * 
	 * @return Name of the package if available, null otherwise
	 */
	public String getPackage() {
		return mPackageName;
	}
	
	/**
	 * Set the name of the package associated to the SSL device setting
	 * 
	 * @param package_ The name of the package to be associated
	 */
	public void setPackage(String package_) {
		mPackageName = package_;
	}
}
