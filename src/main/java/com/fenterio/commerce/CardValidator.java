/*
 * Static checks for card numbers and security codes held as sensitive data. A card number must
 * have 13 to 19 characters and pass the Luhn checksum. A security code is checked only for having
 * 3 or 4 characters, not for its content.
 */
package com.fenterio.commerce;

public class CardValidator {
	private static final int MAX_CARD_NUMBER_LENGTH = 19;
	private static final int MIN_CARD_NUMBER_LENGTH = 13;
	private static final int MAX_SECURITY_CODE_LENGTH = 4;
	private static final int MIN_SECURITY_CODE_LENGTH = 3;

	public static boolean exceededMaximumLengthForCardNumber(int length) {
		return length > MAX_CARD_NUMBER_LENGTH;
	}

	public static boolean validCardNumber(ECCSensitiveData numbersForCard) {
		int length = numbersForCard.getLength();
		if (length < MIN_CARD_NUMBER_LENGTH || length > MAX_CARD_NUMBER_LENGTH) {
			return false;
		}
		int luhnValue = calculateLuhnSum(numbersForCard);
		return (luhnValue % 10) == 0;
	}

	public static boolean exceededMaximumLengthForSecurityCode(int length) {
		return length > MAX_SECURITY_CODE_LENGTH;
	}

	public static boolean validSecurityCode(ECCSensitiveData numbersForSecurityCode) {
		int length = numbersForSecurityCode.getLength();
		return length >= MIN_SECURITY_CODE_LENGTH && length <= MAX_SECURITY_CODE_LENGTH;
	}

	private static int calculateLuhnSum(ECCSensitiveData cardNumbers) {
		int nthChar = 1;
		int sum = 0;

		ECCSensitiveData.Reader reader = cardNumbers.getReader();
		// Walks from the rightmost character leftward and doubles every second one, counting the
		// rightmost as first. A doubled result of 10 or more loses 9, so a 7 in a doubled position
		// adds 14 - 9 = 5. Characters become numbers by subtracting '0', so the input is assumed
		// to be digits.
		for (int index = reader.getLength(); index > 0; index--) {
			int digit = reader.characterAt(index - 1) - '0';
			if (nthChar % 2 == 0) {
				int doubledValue = digit * 2;
				if (doubledValue >= 10) {
					sum += doubledValue - 9;
				} else {
					sum += doubledValue;
				}
			} else {
				sum += digit;
			}

			nthChar++;
		}
		return sum;
	}
}
