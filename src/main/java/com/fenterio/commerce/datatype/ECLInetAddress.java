/*
 * Describes a network endpoint as host, port and encryption scheme, compared by value and checked
 * against connection-parameter constraints on demand.
 */
package com.fenterio.commerce.datatype;

import java.io.Serializable;
import java.util.Objects;

public class ECLInetAddress implements Serializable
{
	// The value Java computed before hashCode was added, so addresses serialized before stay readable.
	private static final long serialVersionUID = -2978764331710843135L;
	public final String host;
	public final int port;
	public final ECLEncryptionScheme encryptionScheme;

	public ECLInetAddress(final String host, final int port, final ECLEncryptionScheme encryptionScheme)
	{
		this.host = host;
		this.port = port;
		this.encryptionScheme = encryptionScheme;
	}

	/**
	 * Any exception from either constraint check, of any type, is reported as invalid rather than
	 * thrown; the host is checked before the port.
	 */
	public boolean isValid()
	{
		try
		{
			ECLConnectionParameter.INET_HOST.checkConstraints(host);
			ECLConnectionParameter.INET_PORT.checkConstraints(port);
		}
		catch(final Exception ex)
		{
			return false;
		}

		return true;
	}

	@Override
	public boolean equals(final Object o)
	{
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;
		final ECLInetAddress that = (ECLInetAddress)o;
		// Compares the scheme by identity and the host null-safely; hashCode uses the same three
		// fields, so equal addresses always hash alike.
		return port == that.port && Objects.equals(host, that.host) && encryptionScheme == that.encryptionScheme;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(host, port, encryptionScheme);
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("ECLInetAddress[@" + this.hashCode() + "]: ");
		b.append("host(" + host + "), ");
		b.append("port(" + port + "), ");
		b.append("encryption scheme(" + encryptionScheme + ")");
		return b.toString();
	}
}
