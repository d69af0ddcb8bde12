/*
 * Configures the payment SDK for this build and answers fixed feature-switch questions. initialize
 * passes the context to the RBA adapter and sets the plain card number extension from the settings
 * preferences. When IP is enabled and the card reader is marked secured in the connection
 * preferences, it also opens the CA certificate and client keystore assets and hands them to the
 * adapter. The two certificate streams are static fields shared with initializeCertificateFiles,
 * which rewinds them, and uninitialize, which closes them.
 */
package com.fenterio.commerce.sample;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenterio.commerce.ECLAccountInformation;
import com.fenterio.commerce.ECLCommerceExtension;
import com.fenterio.commerce.ECLConvergeExtension;
import com.fenterio.commerce.IECLCommerceFactory;
import com.fenterio.commerce.IECLConvergeFactory;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLTriState;
import com.alnolix.rbasdk_android_adapter.RBASDKAdapter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

/**
 *  Flavor specific setup and feature switches.
 */
class Flavor
{
	/** a TAG to help isolate logcat statements belonging to the flavor class. */
	private static final String TAG = "ConvergeFlavor";

	/** Client certificate and private key store for establishing the RBA connection */
	private static BufferedInputStream clientCertKeyFileStream = null;

	/** CA certificate file for establishing the RBA connection */
	private static BufferedInputStream caCertFileStream = null;

	// Set or unset the plain card number extension.  The factories are loaded
	// by reflection, so this compiles whether or not the extension is present.
	static void enablePlainCardNumberExtension(final boolean enable) {
		// When enabling, each factory class is looked up by name, created through its no-argument
		// constructor and cast to its factory interface; the commerce factory is installed before
		// the converge factory.
		if (enable) {
			try {
				final Class<?> commerceFactoryPlainCardNumberClz = Class.forName("com.fenterio.commerce.ECLCommerceFactoryPlainCardNumber");
				final Object commerceFactoryPlainCardNumber = commerceFactoryPlainCardNumberClz.newInstance();
				ECLCommerceExtension.Instance.setCommerceFactory((IECLCommerceFactory)commerceFactoryPlainCardNumber);

				final Class<?> convergeFactoryPlainCardNumberClz = Class.forName("com.fenterio.commerce.ECLConvergeFactoryPlainCardNumber");
				final Object convergeFactoryPlainCardNumber = convergeFactoryPlainCardNumberClz.newInstance();
				ECLConvergeExtension.Instance.setConvergeFactory((IECLConvergeFactory)convergeFactoryPlainCardNumber);

				Log.d(TAG, "loaded Commerce and Converge extension");
			}
			catch (final Exception e) {
				Log.d(TAG, "Failed to set Commerce and/or Converge extension");
				// Any failure in the try block resets both extensions. This includes a missing
				// class, a failed constructor or a failed cast. A commerce factory installed just
				// before a converge failure is undone as well, so neither extension is left half
				// set.
				ECLCommerceExtension.Instance.reset();
				ECLConvergeExtension.Instance.reset();
			}
		}
		else {
			ECLCommerceExtension.Instance.reset();
			ECLConvergeExtension.Instance.reset();
		}
	}

	/**
	 * The adapter context and the extension switch are applied before the connection settings are
	 * read, so both still happen when this method returns early or skips loading certificates.
	 */
	static void initialize(final Context applicationContext) {
		RBASDKAdapter.SetApplicationContext(applicationContext);

		final SharedPreferences settings = applicationContext.getSharedPreferences("settings.preferences", Context.MODE_PRIVATE);
		enablePlainCardNumberExtension(settings.getBoolean("enableCardNumberExtension", false));

		final SharedPreferences connection = applicationContext.getSharedPreferences("connection.preferences", Context.MODE_PRIVATE);
		if (connection == null) {
			return;
		}
		// The stored set holds ECLConnectionType constant names and is null when nothing was ever
		// saved.
		final Set<String> enabledConnectionTypes = connection.getStringSet("enabledConnectionTypes", null);

		// without a stored selection, IP counts as enabled
		boolean enableInet = false;
		// Example: a null set gives true; a set containing "IP" gives true when that element is
		// reached; a set without "IP" leaves false.
		if (enabledConnectionTypes == null) {
			enableInet = true;
		}
		else {
			for (final String name : enabledConnectionTypes) {
				// Enum valueOf throws IllegalArgumentException for a name that matches no
				// constant, and that exception leaves initialize before any certificate work.
				final ECLConnectionType connectionType = ECLConnectionType.valueOf(name);
				if (connectionType == ECLConnectionType.IP) {
					enableInet = true;
					break;
				}
			}
		}

		// Certificates load only when IP is enabled and this flag, false by default, is set.
		final boolean cardReaderInetSecured = connection.getBoolean("cardReaderInetSecured", false);

		if (enableInet && cardReaderInetSecured) {
			try {
				// close existing stream first
				closeStream(caCertFileStream);
				// A stream left by an earlier initialize call is closed before the field is
				// replaced, so repeated calls do not leave the old asset open.
				caCertFileStream = new BufferedInputStream(applicationContext.getAssets().open("CA.pem"));
				// The largest read limit keeps every byte the adapter reads buffered. This lets
				// reset in initializeCertificateFiles rewind to the start of the file however much
				// was consumed.
				caCertFileStream.mark(Integer.MAX_VALUE);
			}
			catch (final IOException e1) {
				Log.e(TAG, "IO exception:" + e1.toString());
				closeStream(caCertFileStream);
				return;
			}

			//Open Certificate file with private key
			Log.d(TAG, "Open Certificate file with private key");
			try {
				// close existing stream first
				closeStream(clientCertKeyFileStream);
				clientCertKeyFileStream = new BufferedInputStream(applicationContext.getAssets().open("CLIENT.bks"));
				clientCertKeyFileStream.mark(Integer.MAX_VALUE);
			}
			catch (final IOException e) {
				Log.e(TAG, "IO exception:" + e.toString());
				// A keystore failure also closes the CA stream already opened, and the adapter is
				// given neither certificate.
				closeStream(caCertFileStream);
				closeStream(clientCertKeyFileStream);
				return;
			}

			Log.d(TAG, "Set CA and Local Certificate files available for RBA_SDK");
			final char[] keyStorepass = "KEYSTORE_PASSWORD".toCharArray();
			RBASDKAdapter.SetCaCerticicate(caCertFileStream);
			RBASDKAdapter.SetLocalCerticicate(clientCertKeyFileStream, keyStorepass);
		}
	}

	static void uninitialize() {
		closeStream(caCertFileStream);
		closeStream(clientCertKeyFileStream);
	}

	/**
	 * Rewinds each opened stream to the mark set when it was opened, so the certificates can be
	 * read again from the start. A null stream is skipped, and reset on a stream already closed by
	 * uninitialize throws IOException to the caller.
	 */
	static void initializeCertificateFiles() throws IOException {
		if (caCertFileStream!=null) {
			caCertFileStream.reset();
		}
		if (clientCertKeyFileStream!=null) {
			clientCertKeyFileStream.reset();
		}
	}

	/**
	 * A close failure is only logged, not rethrown, so cleanup paths that close two streams in a
	 * row still reach the second one.
	 */
	private static void closeStream(final InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (final IOException e) {
				Log.e(TAG, "IO exception closing stream:" + e.toString());
			}
		}
	}

	static void initializeForUsbDeviceConnection(final Activity activity) {
		RBASDKAdapter.SetApplicationContext(activity.getApplicationContext());
		RBASDKAdapter.SetActivity(activity);
	}

	static boolean supportTokenOptions() {
		return true;
	}

	static boolean supportVoidTransaction() {
		return true;
	}

	static boolean supportRefundTransaction() {
		return true;
	}

	static boolean supportGratuityOnCardReaderOptions() {
		return true;
	}

	static boolean supportCancelTransaction() {
		return true;
	}

	static boolean supportAutomation() {
		return true;
	}

	static boolean supportConnectionConfiguration() {
		return true;
	}

	static boolean supportTokenEntry() {
		return true;
	}

	/**
	 * True only when account information is present and its CVV setting is exactly YES. Null
	 * account information or any other tri-state value gives false.
	 */
	static boolean supportManualEntry(final ECLAccountInformation accountInformation) {
		if (accountInformation != null && accountInformation.isCvvEnabled() == ECLTriState.YES) {
			return true;
		} else return false;
	}

	static boolean supportTaxInTransactionDialog() {
		return true;
	}

	static boolean supportGratuityOptionInTransactionDialog(final ECLAccountInformation accountInformation) {
		return true;
	}

	static boolean supportAVSInTransactionDialog(final ECLAccountInformation accountInformation) {
		if (accountInformation != null && accountInformation.isAvsEnabled() == ECLTriState.YES) {
			return true;
		} else return false;
	}

	static boolean needCsdkToRetrieveAccountInformation() {
		return true;
	}

	static boolean supportSearchTransaction() {
		return true;
	}

	static boolean requireAmountForPreAuthComplete() {
		return false;
	}

	static int getPrinterSearchTimeoutInSeconds(){
		return 30;
	}
}
