package com.fenterio.commerce;

import com.fenterio.commerce.common.ECLServerType;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Each URL is the factory's server base URL with an endpoint path appended directly. The base must
 * therefore end with a path separator.
 */
class ServerUrlHelper {
	
	/**
	 * The endpoint  used to process transactions
	 */
	private static final String processXmlPath = "processxml.do";

	/**
	 * The endpoint used to process account requests
	 */
	private static final String accountXmlPath = "accountxml.do";

    public static boolean isServerExternal2(ECLServerType serverType) {
		return ECLConvergeExtension.Instance.getConvergeFactory().isServerExternal(serverType);
	}

	private static String getServerUrl(ECLServerType serverType) {

		return ECLConvergeExtension.Instance.getConvergeFactory().getServerUrl(serverType);

	}

	/**
	 * Returns the URL for processing requests for a given serverType.
	 * @param serverType virtual merchant server type
	 * @return url
	 */
	public static URL getProcessXmlUrl(ECLServerType serverType) throws MalformedURLException {
		// Throws MalformedURLException if the combined text is not a valid URL.
		return new URL(ServerUrlHelper.getProcessXmlUrlText(serverType));
	}

	/**
	 * Text form with no URL validation.
	 */
	public static String getProcessXmlUrlText(ECLServerType serverType) {
		return ServerUrlHelper.getServerUrl(serverType) + processXmlPath;
	}

	/**
	 * Returns the URL for processing account requests for a given serverType.
	 * @param serverType virtual merchant server type
	 * @return url
	 */
	public static URL getAccountXmlUrl(ECLServerType serverType) throws MalformedURLException {
		return new URL(ServerUrlHelper.getServerUrl(serverType) + accountXmlPath);
	}

	public static ECLServerType getServerTypeForUrl(String serverUrl) {
		return ECLConvergeExtension.Instance.getConvergeFactory().getServerTypeBasedOnUrl(serverUrl);
	}
}
