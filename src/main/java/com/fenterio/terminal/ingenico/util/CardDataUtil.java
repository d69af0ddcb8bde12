/*
 * Static helpers that pull colon-separated segments from an MSR string, split a slash-separated
 * cardholder name, test a service code's first digit and zero a PAN's middle digits.
 */
package com.fenterio.terminal.ingenico.util;

public final class CardDataUtil {

	/**
	 * Throws on null; input without ':' comes back whole.
	 */
	public static String getMsrFirstSegment(String encryptedMsr) {
		return encryptedMsr.split(":")[0];
	}

	/**
	 * Returns "" for null, empty or fewer than four segments; split drops trailing empties, so
	 * "a:b:c:" gives "".
	 */
	public static String getMsrFourthSegment(String encryptedMsr) {

		String msrFourthSegment = "";

		if (encryptedMsr != null && !encryptedMsr.isEmpty()) {

			String[] segments = encryptedMsr.split(":");

			if (segments.length >= 4) {
				msrFourthSegment = segments[3];
			}

		}

		return msrFourthSegment;

	}

	/**
	 * Returns {first, last}: "DOE/JOHN" gives {"JOHN", "DOE"}, a name with no slash fills only
	 * index 0, and three or more parts fill only index 1.
	 */
	public static String[] splitCardholderName(String cardHolderName) {

		String[] cardHolderNameParts = {null, null};

		if (cardHolderName != null && !cardHolderName.trim().isEmpty()) {

			if (!cardHolderName.contains("/")) {
				cardHolderNameParts[0] = cardHolderName.trim();
			}

			else {

				String[] parts = cardHolderName.trim().split("/");

				if (parts.length > 0) {

					if (!parts[0].trim().isEmpty()) {
						cardHolderNameParts[1] = parts[0].trim();
					}

					if (parts.length == 2 && !parts[1].trim().isEmpty()) {
						cardHolderNameParts[0] = parts[1].trim();
					}

				}

			}

		}

		return cardHolderNameParts;

	}

	public static boolean hasEmvServiceCode(String serviceCode) {
		return serviceCode != null && (serviceCode.startsWith("2") || serviceCode.startsWith("6"));
	}

	/**
	 * Replaces middle digits with zeros.
	 * @param pan - card account number
	 * @return masked card account number
	 */
	public static String maskPan(String pan) {
		if (pan == null) {
			return null;
		}
		// Each digit with six digits before it and four after becomes 0: "4111111111111111" gives
		// "4111110000001111".
		return pan.replaceAll("(?<=\\d{6})\\d(?=\\d{4})", "0");
	}
}
