package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLStringUtil;

import java.util.Locale;

/**
 * Base for receipts. accountInformation may be null, and each getter that reads it then returns
 * null instead of throwing.
 */
abstract class AbstractReceipt implements ECLReceiptInterface {
	private String customMessage;
	protected ECLAccountInformation accountInformation;
	private Locale locale;


	AbstractReceipt() {
		// Receipts default to US English until setLocale is called.
		locale = new Locale("en","US");
	}

	/**
	 * Sets the accountInformation for this receipt.
	 * @param accountInformation The new ECLAccountInformation.
	 */
	public void setAccountInformation(ECLAccountInformation accountInformation) {
		this.accountInformation = accountInformation;
	}

	/**
	 * Sets the custom message for this receipt.
	 * @param customMessage The new custom message.
	 */
	@Override
	public void setCustomMessage(String customMessage) {
		this.customMessage = customMessage;
	}

	/**
	 * Returns the custom message for this receipt.
	 * @return The custom message.
	 */
	public String getCustomMessage() {
		return this.customMessage;
	}

	/**
	 * Gets the locale for this receipt.
	 *
	 * @return The locale.
	 */
	public Locale getLocale() {
		return this.locale;
	}

	/*
	 * Sets the locale for this receipt.
	 *
	 * @param locale The new locale.
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Returns the contact phone number for this receipt.
	 *
	 * @return The contact phone number.
	 */
	public String getContactPhone() {
		return (accountInformation != null) ? accountInformation.getContactPhone() : null;
	}

	/**
	 * Return the address, if there is one in the account information for this receipt.
	 *
	 * @return The address.
	 */
	public String getAddress() {
		return (accountInformation != null) ? accountInformation.getAddress1() : null;
	}

	/**
	 * Returns the city and state info.
	 *
	 * @return The city, state and postal code as "city, state postalCode".
	 */
	public String getCityAndStateInfo() {
		// Returns null only when there is no account information; otherwise the result may be an
		// empty string.
		return (accountInformation != null) ? buildCityAndStateInfo() : null;
	}

	/**
	 * Generates a mask pan formatted for use in the receipt.
	 *
	 * @param inputMaskPan The mask pan from which to generate the receipt masked pan.
	 * @return The formatted masked pan.
	 */
	public static String generateMaskPanForReceipt(String inputMaskPan) {
		// Input that ECLStringUtil counts as null or empty is returned unchanged, so null stays
		// null.
		if (ECLStringUtil.isNullOrEmpty(inputMaskPan, true))
		{
			return inputMaskPan;
		}
		int panLength = inputMaskPan.length();
		final int PAN_DIGITS_TO_SHOW = 4;
		StringBuilder maskedPan = new StringBuilder();
		// Every character except the last four is replaced, whether or not it is a digit. For
		// example, "XXXXXXXX5678" becomes "********5678", and "1234" becomes "****".
		if (panLength <= PAN_DIGITS_TO_SHOW)
		{
			// pan is too short. Just make it all asterisks.
			for (int idx = 0; idx<panLength; idx++)
			{
				maskedPan.append('*');
			}
		}
		else
		{
			// The pan is long enough. Replace all characters with asterisk except the last four digits.
			for (int idx = 0; idx<panLength - PAN_DIGITS_TO_SHOW; idx++)
			{
				maskedPan.append('*');
			}
			maskedPan.append(inputMaskPan.substring(panLength - PAN_DIGITS_TO_SHOW));
		}
		return maskedPan.toString();
	}

	/**
	 * Combines the city, state, and postalCode fields into one well formatted address line.
	 *
	 * @return The formatted city, state, postalCode string.
	 */
	private String buildCityAndStateInfo()
	{
		// Never returns null, and returns an empty string when all three fields are empty. For
		// example, "Springfield", "IL" and "62701" give "Springfield, IL 62701", while only "IL"
		// and "62701" give "IL 62701".
		StringBuilder cityAndStateInfo = new StringBuilder();
		if (!ECLStringUtil.isNullOrEmpty(accountInformation.getCity(), true))
		{
			cityAndStateInfo.append(accountInformation.getCity().trim());
		}
		if (!ECLStringUtil.isNullOrEmpty(accountInformation.getStateProvince(), true))
		{
			// If we already have some info in the cityAndStateInfo then append a comma then the state.
			if (cityAndStateInfo.length() != 0)
			{
				cityAndStateInfo.append(", ");
			}
			cityAndStateInfo.append(accountInformation.getStateProvince().trim());
		}
		// Only set the postal code if there is something there.
		if (!ECLStringUtil.isNullOrEmpty(accountInformation.getPostalCode(),true))
		{
			// If we already have some info in the cityAndStateInfo then append a space then the postal code.
			if (cityAndStateInfo.length() != 0)
			{
				cityAndStateInfo.append(" ");
			}
			cityAndStateInfo.append(accountInformation.getPostalCode().trim());
		}
		return cityAndStateInfo.toString();
	}
}
