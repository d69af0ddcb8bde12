/*
 * Java side of a JNI bridge to the native RBA libraries, made entirely of static methods. Most
 * public methods convert enum arguments to integers with RbaIdUtil, call a private native
 * counterpart, and map the integer result back to ERROR_ID or another enum. initialize loads the
 * native libraries that these methods bind to, checks the native version, registers a JVM shutdown
 * hook, and wraps the message callback so native code can report integer message ids. Callback
 * interfaces, and default implementations that print to standard output, are nested here.
 */
package com.fenterio.commerce.rbaconnector;

import com.fenterio.commerce.PlatformInformation;
import com.alnolix.rba_sdk.Comm_Settings;
import com.alnolix.rba_sdk.ERROR_ID;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;
import com.alnolix.rba_sdk.RBA_API;
import com.alnolix.rba_sdk.RbaIdUtil;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class RbaOperation 
{
	/**
	 * Compared with the first space-separated token of getVersion(); any other token except
	 * "Simulator" makes initialize fail.
	 */
	public static final String RBA_SDK_EXPECTED_VERSION = "5.29.4";

	private static native int initialize_(
		LogNotification logNotification, 
		ConnectionNotification connectionNotification, 
		MessageNotificationWrapper messageNotification);
	
	/**
	 * The order matters: libraries load before getVersion can be called, and the version check
	 * runs before the hook and native init, so a mismatched library is never initialized. Returns
	 * RESULT_ERROR_NOT_AVAILABLE on a mismatch, otherwise the native result mapped to ERROR_ID.
	 * Load failures are only logged, so if no loaded library provides getVersion, an
	 * UnsatisfiedLinkError is thrown from the version check.
	 */
	public static ERROR_ID initialize(
		LogNotification logNotification,
		ConnectionNotification connectionNotification, 
		MessageNotification messageNotification,
		PlatformInformation platformInformation)
	{
		loadNativeDynamicLibraries(logNotification, platformInformation);
		if (!validateRbaSdkVersion(logNotification)) {
			return ERROR_ID.RESULT_ERROR_NOT_AVAILABLE;
		}
		
		registerShutdownHookIfNeeded();
		// Native code receives this wrapper instead of the caller's callback, so it can pass plain
		// integer ids.
		MessageNotificationWrapper messageNotificationWrapper = new MessageNotificationWrapper(messageNotification);
		return RbaIdUtil.ErrorId.fromInteger(initialize_(logNotification, connectionNotification, messageNotificationWrapper)); 
	}
	
	public static native String getVersion();
		
	public static native void saveCurrentTimeouts();
	
	private static native int shutdown_();
	/**
	 * Also run by the shutdown hook at JVM exit once initialize has registered it.
	 */
	public static ERROR_ID shutdown()
	{
		return RbaIdUtil.ErrorId.fromInteger(shutdown_());
	}

	private static native int connect_(Comm_Settings settings);
	public static ERROR_ID connect(Comm_Settings settings)
	{
		return RbaIdUtil.ErrorId.fromInteger(connect_(settings));		
	}

	private static native int processMessageWithParameters_(int messageId, List<ParamData> params, List<TagParamData> tagParams);
	
	/**
	 * Only the message id is converted; both lists are handed to native code as they are.
	 */
	public static ERROR_ID processMessageWithParameters(MESSAGE_ID messageId, List<ParamData> params, List<TagParamData> tagParams)
	{
		int messageInt = RbaIdUtil.MessageId.toInteger(messageId);
		return RbaIdUtil.ErrorId.fromInteger(processMessageWithParameters_(messageInt, params, tagParams));
	}

	private static native String getStringParam_(int id);
	public static String getStringParam(PARAMETER_ID id)
	{
		return getStringParam_(RbaIdUtil.ParameterId.toInteger(id));
	}

	private static native int getTagParam_(int id, ByteArrayOutputStream bytes);
	/**
	 * Unlike most wrappers, returns the native int unmapped; the caller's stream is passed
	 * straight to native code.
	 */
	public static int getTagParam(MESSAGE_ID id, ByteArrayOutputStream bytes)
	{
		return getTagParam_(RbaIdUtil.MessageId.toInteger(id), bytes);
	}

	private static native int resetTagParam_(int messageId, int tag);
	/**
	 * Also returns the native int without mapping it to ERROR_ID.
	 */
	public static int resetTagParam(MESSAGE_ID messageId, int tag)
	{
		return resetTagParam_(RbaIdUtil.MessageId.toInteger(messageId), tag);	
	}

	private static native int sendCustomMessage_(String text, boolean isBinaryFile);
	public static ERROR_ID sendCustomMessage(String text, boolean isBinaryFile)
	{		
		return RbaIdUtil.ErrorId.fromInteger(sendCustomMessage_(text, isBinaryFile));
	}

	private static native void setDefaultLogLevel_(int level);
	public static void setDefaultLogLevel(RBA_API.LOG_LEVEL level)
	{
		setDefaultLogLevel_(RbaIdUtil.LogLevel.toInteger(level));
	}

	private static native int connectViaIp_(boolean secure, String ip, int port, List<RBASdkAttribute> attributes);
	public static ERROR_ID connectViaIp(boolean secure, String ip, int port, List<RBASdkAttribute> attributes)
	{
		return RbaIdUtil.ErrorId.fromInteger(connectViaIp_(secure, ip, port, attributes));
	}

	private static native int connectViaSerial_(String comPort);
	public static ERROR_ID connectViaSerial(String comPort)
	{
		return RbaIdUtil.ErrorId.fromInteger(connectViaSerial_(comPort));
	}

	private static native int disconnect_();
	public static ERROR_ID disconnect()
	{
		return RbaIdUtil.ErrorId.fromInteger(disconnect_());
	}

	private static native int setProcessMessageSyncMode_();
	public static ERROR_ID setProcessMessageSyncMode()
	{
		return RbaIdUtil.ErrorId.fromInteger(setProcessMessageSyncMode_());
	}

	private static native boolean setDeviceToUse_(String name);
	/**
	 * Returns the native boolean directly, with no ERROR_ID mapping.
	 */
	public static boolean setDeviceToUse(String name)
	{
		return setDeviceToUse_(name);
	}

	private static native int setTimeouts_(int connectTimeoutInSeconds, int readTimeoutInSeconds, int sendTimeoutInSeconds);
	public static ERROR_ID setTimeouts(int connectTimeoutInSeconds, int readTimeoutInSeconds, int sendTimeoutInSeconds)
	{
		return RbaIdUtil.ErrorId.fromInteger(setTimeouts_(connectTimeoutInSeconds, readTimeoutInSeconds, sendTimeoutInSeconds));
	}
	
	private static native int restoreTimeouts_();
	public static ERROR_ID restoreTimeouts()
	{
		return RbaIdUtil.ErrorId.fromInteger(restoreTimeouts_());
	}

	private static native int downloadFile_(String sourceFile, String destFile, boolean unpack, boolean doFast, boolean isUpp);
	public static ERROR_ID downloadFile(String sourceFile, String destFile, boolean unpack, boolean doFast, boolean isUpp)
	{
		return RbaIdUtil.ErrorId.fromInteger(downloadFile_(sourceFile, destFile, unpack, doFast, isUpp));
	}

	private static native int createNewFileOnDevice_(String fileContents, String destFile, boolean unpack, boolean doFast);
	public static ERROR_ID createNewFileOnDevice(String fileContents, String destFile, boolean unpack, boolean doFast)
	{
		return RbaIdUtil.ErrorId.fromInteger(createNewFileOnDevice_(fileContents, destFile, unpack, doFast));
	}

	private static native int activateFile_(String name);
	public static ERROR_ID activateFile(String name)
	{
		return RbaIdUtil.ErrorId.fromInteger(activateFile_(name));
	}

	private static native int getConnectionStatus_();
	
	/**
	 * Maps the native integer to a ConnectionStatus enum rather than an ERROR_ID.
	 */
	public static RBA_API.ConnectionStatus getConnectionStatus()
	{
		return RbaIdUtil.ConnectionStatus.fromInteger(getConnectionStatus_());
	}

	/**
	 * Prints each connection event with the runtime class name, so a subclass that does not
	 * override a method prints its own name.
	 */
	public static class ConnectionNotificationDefault implements ConnectionNotification
	{
		@Override
		public void connected()
		{
			System.out.println("Java " + getClass().getName() + ".connected()");
		}
		@Override
		public void disconnected()
		{
			System.out.println("Java " + getClass().getName() + ".disconnected()");
		}
		@Override
		public void deviceFound(String hwPath, int connectionType)
		{
			System.out.println("Java " + getClass().getName() + ".deviceFound(" + hwPath + ", "
					+ connectionType + ")");
		}
		@Override
		public void deviceConnectionFailed()
		{
			System.out.println("Java " + getClass().getName() + ".deviceConnectionFailed()");
		}

	}

	public interface ConnectionNotification
	{
		public void connected();

		public void disconnected();

		public void deviceFound(String hwPath, int connectionType);

		public void deviceConnectionFailed();
	}
	/**
	 * Adapter that native code calls back into; it turns raw integer ids into MESSAGE_ID values
	 * for the caller's MessageNotification.
	 */
	private static class MessageNotificationWrapper
	{		
		public MessageNotificationWrapper(MessageNotification callback)
		{
			this.callback = callback;
		}
		
		// Called by native implementation.
		public void message(int messageId)
		{
			// The constructor does not check the callback, so a null callback causes a
			// NullPointerException here on the first message.
			callback.message(RbaIdUtil.MessageId.fromInteger(messageId));
		}
		
		private MessageNotification callback;
	}
	public static class MessageNotificationDefault implements MessageNotification
	{
		@Override
		public void message(MESSAGE_ID messageId)
		{
			System.out.println("Java " + getClass().getName() + ".message(" + messageId + ")");
		}
	}
	public interface MessageNotification
	{
		public void message(MESSAGE_ID messageId);
	}
	/**
	 * Default logger that prints to standard output; raw bytes are decoded before printing.
	 */
	public static class LogNotificationDefault implements LogNotification
	{
		@Override
		public void logRawData(byte[] msg)
		{
			try {
			  // Decodes as UTF-8. A null array throws, and the catch logs a fixed fallback line
			  // instead.
			  String s = new String(msg, "UTF-8");
			  log(s);
			} catch (Exception e) {
				log("[INGENICO-TRACE] LOGGING:: failed to convert bytes to string");
			}
		}

		@Override
		public void log(String msg)
		{
			System.out.println("Java: " + msg);
		}
	}	
	
	public interface LogNotification
	{
		public void logRawData(byte[] msg);

		public void log(String msg);
	}


	/**
	 * Returns false instead of throwing when the library cannot be found or linked, and logs only
	 * when a logger is given.
	 */
	private static boolean loadNativeDynamicLibrary(
			String name, 
			LogNotification logNotification) 
	{
		try {
			System.loadLibrary(name);
		} catch (UnsatisfiedLinkError e) {
			if (logNotification != null) {
				logNotification.log("Failed to load " + name + " native library: " + e);
			}
			return false;
		}
		return true;
	}

	private static void loadNativeDynamicLibraries(
			LogNotification logNotification, 
			PlatformInformation platformInformation) 
	{
		// On Android, c++_shared is loaded ahead of the others; it is skipped on other platforms
		// and when platformInformation is null.
		if (platformInformation != null && platformInformation.getPlatform() == PlatformInformation.Platform.ANDROID) { 
			loadNativeDynamicLibrary("c++_shared", logNotification);
		}
		// The result is ignored, so a failure here is only logged.
		loadNativeDynamicLibrary("csdkutility", logNotification);
		// The first attempt passes null so its failure stays silent, and only the retry reports
		// errors. For example, if rbaconnector cannot link until RBA_SDK is present, the first
		// load fails quietly, RBA_SDK loads, and the second attempt succeeds.
		if (!loadNativeDynamicLibrary("rbaconnector", null)) {
			// fallback: load RBA_SDK first, then retry rbaconnector
			loadNativeDynamicLibrary("RBA_SDK", logNotification);
			loadNativeDynamicLibrary("rbaconnector", logNotification);
		}
	}

	/**
	 * Set once; the null check keeps repeated initialize calls from adding more than one hook.
	 */
	private static Thread shutdownHook;

	private static void registerShutdownHookIfNeeded() 
	{
		if (shutdownHook == null) {
			shutdownHook = new Thread() {
				@Override
				public void run() {
					// Runs at JVM exit and discards the native result.
					RbaOperation.shutdown();
				}
			};
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
	}

	private static boolean validateRbaSdkVersion(LogNotification logNotification) 
	{
		// Keeps the text before the first space: "5.29.4 build" gives "5.29.4", which passes,
		// while "5.29.3 build" fails. A version with no space is used whole.
		String rbaSdkActualVersion = getVersion().split(" ")[0];
		// "Simulator" as the first token is also accepted, so a simulator build passes the check.
		if (!rbaSdkActualVersion.equals(RBA_SDK_EXPECTED_VERSION) 
			&& !rbaSdkActualVersion.equals("Simulator"))  
		{ 
			if (logNotification != null) {
				logNotification.log(
					"ERROR rba-connector-java"
						+ " - Version inconsistency: RBA_SDK.jar version is "
						+ RBA_SDK_EXPECTED_VERSION
						+ ", RBA_SDK native library's version is "
						+ rbaSdkActualVersion);
			}
			return false;
		}
		return true;
	}

}
