package com.fenterio.commerce;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where and how HttpTransport reaches the server: the endpoint URL, whether the server is an
 * external one, optional basic-auth credentials and an optional HTTP proxy.
 */
interface ECCTransportServerInfo {

    URL getUrl() throws MalformedURLException;

    boolean isExternal();

    ECCSensitiveData getUsername();

    ECCSensitiveData getPassword();

    ECLProxyInfo getProxyInfo() throws ECLCommerceException;
}
