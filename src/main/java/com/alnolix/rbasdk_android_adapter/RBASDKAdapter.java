package com.alnolix.rbasdk_android_adapter;

import android.app.Activity;
import android.content.Context;

import java.io.InputStream;

/**
 * Android side of the reader SDK: keeps what the application hands it (context, activity and the
 * certificate streams for secured IP connections) for the transport adapters built on it.
 */
public class RBASDKAdapter {

	/** Result codes of the adapters' operations. */
	public enum ERROR_ID_AD {
		RESULT_SUCCESS,
		RESULT_ERROR_NOT_AVAILABLE,
		RESULT_ERROR_NOT_PAIRED,
		RESULT_ERROR_IO_COMMUNICATION;

		public static int toInteger(ERROR_ID_AD id) {
			return id.ordinal();
		}
	}

	protected static Context applicationContext;
	protected static Activity activity;
	protected static InputStream caCertificate;
	protected static InputStream localCertificate;
	protected static char[] localCertificatePassword;

	public static void SetApplicationContext(Context context) {
		applicationContext = context;
	}

	public static void SetActivity(Activity currentActivity) {
		activity = currentActivity;
	}

	public static void SetCaCerticicate(InputStream certificate) {
		caCertificate = certificate;
	}

	public static void SetLocalCerticicate(InputStream certificateAndKey, char[] password) {
		localCertificate = certificateAndKey;
		localCertificatePassword = password;
	}
}
