package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLPosEntryCapability;
import com.fenterio.commerce.datatype.ECLPosEntryMode;
import com.fenterio.commerce.datatype.ECLTriState;

/**
 * The mag stripe in conjunction with key pin and/or signature data for
 * processing the transaction.
 */
public class ECLMagStripeCardData extends ECLMagStripeOnlyData {

	/**
	 * Neither the PIN/signature data nor the fallback flag, format code or account type is carried
	 * into fetchMagStripeOnly().
	 */
	private ECLCardReaderPin cardReaderPin;
	/**
	 * Defaults to false until setFallback is called.
	 */
	private boolean fallback;
	private String formatCode;
	private ECLAccountType accountType;

	/**
	 * Creates the object that will hold the result of a read of mag stripe data
	 * and key pin pad entry and signature data.
	 *
	 * @param source The source of the sensitive data.  This must be set.
	 * @param posEntryCapability Indicates the terminal capability of the POS
	 *      used to acquire this information.
	 * @param posEntryMode This indicates the way in which the card entered the
	 *      system along with providing an indication if entry actually even
	 *      occurred.
	 * @param isCardPresent Indicates if the consumer was physically present
	 *      for the transaction.
	 */
	public ECLMagStripeCardData(
		ECLCardEntryType source,
		ECLPosEntryCapability posEntryCapability,
		ECLPosEntryMode posEntryMode,
		ECLTriState isCardPresent) {
		super (source, posEntryCapability, posEntryMode, isCardPresent);
	}

	/**
	 * Copies the mag stripe data out of this object, leaving out the
	 * pin/signature data.
	 *
	 * @return The mag stripe information harvested from
	 *		the composite chunk.
	 */
	public ECLMagStripeOnlyData fetchMagStripeOnly() {
		// The copy gets the same source, entry capability, entry mode and card-present state as
		// this object. Only the fields set below are transferred. Adding a field to
		// ECLMagStripeOnlyData means adding a line here, or the copy silently lacks it.
		ECLMagStripeOnlyData magStripeOnlyData = new ECLMagStripeOnlyData(
			this.getSource(), this.getPosEntryCapability(), this.getPosEntryMode(), this.isCardPresent());

		magStripeOnlyData.setCardType(this.getCardType());
		magStripeOnlyData.setLastName(this.getLastName());
		magStripeOnlyData.setExpirationDate(this.getExpirationDate());
		magStripeOnlyData.setEncryptedTrack2Data(this.getEncryptedTrack2Data());
		magStripeOnlyData.setFirstName(this.getFirstName());
		magStripeOnlyData.setKsn(this.getKsn());
		magStripeOnlyData.setEncryptedTrack1Data(this.getEncryptedTrack1Data());
		magStripeOnlyData.setEncryptedCombineTrack1Data(this.getEncryptedCombineTrack1Data());
		magStripeOnlyData.setTrackDataFormat(this.getTrackDataFormat());
		magStripeOnlyData.setCardEncryptionFormat(this.getCardEncryptionFormat());
		magStripeOnlyData.setMaskedPan(this.getMaskedPan());
		magStripeOnlyData.setServiceCode(this.getServiceCode());

		return magStripeOnlyData;
	}

	/**
	 * Returns the CardReaderPin object.
	 * @return The pin/signature entered by the cardholder during a read of the mag stripe.
	 */
	public ECLCardReaderPin getCardReaderPin() {
		return cardReaderPin;
	}

	/**
	 * Sets the CardReaderPin object.
	 * @param cardReaderPin The pin/signature input data entered during a read of the mag stripe.
	 */
	public void setCardReaderPin(ECLCardReaderPin cardReaderPin) {
		this.cardReaderPin = cardReaderPin;
	}

	/**
	 * Returns true if this is a fallback transaction, false otherwise
	 * @return fallback flag
	 */
	public boolean getFallback() {
		return this.fallback;
	}

	/**
	 * Sets this as a fallback transaction
	 * @param is fallback flag
	 */
	public void setFallback( boolean is ) {
		this.fallback = is;
	}

	/**
	 * Returns the format code obtained from the mag stripe.
	 * @return formatCode The format code obtained from the mag stripe
	 */
	public String getFormatCode() {
		return this.formatCode;
	}

	/**
	 * Sets the format code obtained from the mag stripe.
	 * @param inFormatCode The format code obtained from the mag stripe
	 */
	public void setFormatCode(String inFormatCode) {
		this.formatCode = inFormatCode;
	}

	/**
	 * Returns the account type.
	 * @return accountType The account type
	 */
	public ECLAccountType getAccountType() {
		return this.accountType;
	}

	/**
	 * Sets the account type.
	 * @param inAccountType The account type
	 */
	public void setAccountType(ECLAccountType inAccountType) {
		this.accountType = inAccountType;
	}
}
