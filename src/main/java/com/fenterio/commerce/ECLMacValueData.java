/*
 * Immutable holder for a MAC value, its optional key serial number and the MAC type, which
 * currently has the single value CANADA.
 */
package com.fenterio.commerce;

public class ECLMacValueData {

	public enum MacType
	{
		CANADA
	}

	private final MacType macType;

	private final ECCSensitiveData macValue;
	private final ECCSensitiveData macKsn;

	public ECLMacValueData (MacType macType, ECCSensitiveData macValue,
		ECCSensitiveData macKsn) {
		this.macType = macType;
		this.macValue = macValue;
		this.macKsn = macKsn;
	}

	/**
	 * Leaves the key serial number null, so `getMacKsn()` returns null for objects built this way.
	 */
	public ECLMacValueData (MacType macType, ECCSensitiveData macValue) {
		this (macType, macValue, null);
	}

	public MacType getMacType () {
		return this.macType;
	}

	public ECCSensitiveData getMacValue () {
		return this.macValue;
	}

	public ECCSensitiveData getMacKsn () {
		return this.macKsn;
	}
}
