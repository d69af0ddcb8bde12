package com.fenterio.commerce;

/**
 * This class provides means to define the proxy server address/port and
 * user credentials to use while communicating with payment host.
 */
public class ECLProxyInfo
{
	/**
	 * Proxy server address
	 */
	private ECCSensitiveData address;
	/**
	 * Proxy server port
	 */
	private ECCSensitiveData port;
	/**
	 * User name to use to connecting to proxy server
	 */
	private ECCSensitiveData user;
	/**
	 * User password to use to connecting to proxy server
	 */
	private ECCSensitiveData password;

	/**
	 * Initializes proxy settings.
	 * @param address proxy server address
	 * @param port proxy server port
	 * @param user username
	 * @param password password
	 * @throws ECLCommerceException thrown if any parameters are invalid
	 */
	public ECLProxyInfo(ECCSensitiveData address, ECCSensitiveData port,
	                    ECCSensitiveData user, ECCSensitiveData password) throws ECLCommerceException
	{
		// Address and port are required. User and password may be null.
		if (address == null)
			throw new ECLCommerceException(ECLCommerceError.Codes.ECLInvalidProxyServerInfo);
		this.address = address;

		if (port == null)
			throw new ECLCommerceException(ECLCommerceError.Codes.ECLInvalidProxyServerInfo);
		
		// The port must parse as an int, so "8080" passes and "80a" fails. Integer.parseInt also
		// throws NumberFormatException for null data, so that is rejected too. No range check is
		// made, so "99999" passes.
		try {
			Integer.parseInt(port.getData());
		} catch (NumberFormatException ex) {
			// Every invalid case reports the same ECLInvalidProxyServerInfo code.
			throw new ECLCommerceException(ECLCommerceError.Codes.ECLInvalidProxyServerInfo);
		}
		this.port = port;

		this.user = user;
		this.password = password;
	}

	/**
	 * Returns the proxy server address
	 * @return proxy server address
	 */
	public ECCSensitiveData getAddress()
	{
		return this.address;
	}

	/**
	 * Returns the proxy server port
	 * @return proxy server port
	 */
	public ECCSensitiveData getPort()
	{
		return this.port;
	}

	/**
	 * Returns the user name
	 * @return user name
	 */
	public ECCSensitiveData getUser()
	{
		return this.user;
	}

	/**
	 * Returns the password
	 * @return password
	 */
	public ECCSensitiveData getPassword()
	{
		return this.password;
	}

}
