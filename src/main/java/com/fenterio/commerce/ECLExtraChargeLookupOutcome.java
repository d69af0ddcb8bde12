/*
 * Holds the answer to a lookup of whether a service, convenience or surcharge fee may be added,
 * and how large it is. A builder collects the flag, amounts, percent, confirmation option and
 * operation result, parsing string inputs leniently. `build()` then picks the flat-amount or
 * percentage subclass from the charge type and the flag, and may return null. `toString()`
 * composes the shared fields with the subclass's own `describeExtraCharge()` text.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLExtraChargeConfirmationOption;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLStringUtil;

import java.math.BigDecimal;

/**
 * Abstract class describing outcome of checking the eligibility of the
 * service/convenience/surcharge fee
 */
public abstract class ECLExtraChargeLookupOutcome {

	/**
	 * Indicates whether charging extra fee is allowed
	 */
	protected final boolean				allowExtraCharge;

	/**
	 * The amount of fee if set in percents
	 */
	protected Double					extraChargePercent;

	/**
	 * Kept private; subclasses read it through `getExtraChargeAmountValue()`. It is null on the
	 * not-allowed path or when the builder got no amount.
	 */
	private ECLMoney					extraChargeAmount;					

	/**
	 * OPTIONAL. Total amount for card reader to present to card holder.
	 */
	protected final ECLMoney			totalAmount;

	/**
	 * OPTIONAL. The transaction amount before any service/convenience/surcharge
	 * fee is applied
	 */
	protected final ECLMoney			baseAmount;

	/**
	 * How the fee is to be confirmed with the cardholder; only set from a builder, null otherwise.
	 */
	private final ECLExtraChargeConfirmationOption
										extraChargeConfirmationOption;

	/**
	 * Type of extra charge this outcome is about
	 */
	protected final ECLExtraChargeType	extraChargeType;

	/**
	 * Set only by the builder constructor, so outcomes made with the type-only constructor carry
	 * no operation result.
	 */
	private ECLCommerceError			operationResult;

	/**
	 * Builds a "fee not allowed" outcome: the flag is false and every amount, percent, option and
	 * result is null, so only the charge type is kept.
	 */
	protected ECLExtraChargeLookupOutcome (ECLExtraChargeType extraChargeType) {

		this.allowExtraCharge = false;
		this.extraChargePercent = null;
		this.extraChargeAmount = null;
		this.totalAmount = null;
		this.baseAmount = null;
		this.extraChargeConfirmationOption = null;

		this.extraChargeType = extraChargeType;

		this.operationResult = null;
	}

	/**
	 * Copies the builder's state field by field; later changes to the builder do not affect this
	 * outcome's references.
	 */
	protected ECLExtraChargeLookupOutcome (GenericBuilder<?> extraChargeLookupBuilder) {

		this.allowExtraCharge = extraChargeLookupBuilder.allowExtraCharge;
		// The percent is held as a `BigDecimal` in the builder and narrowed back to `Double` here;
		// it stays null when no percent was given.
		if (extraChargeLookupBuilder.extraChargePercent != null)
		{
			this.extraChargePercent = extraChargeLookupBuilder.extraChargePercent
				.doubleValue();
		}

		this.extraChargeAmount = extraChargeLookupBuilder.extraChargeAmount;

		this.totalAmount = extraChargeLookupBuilder.totalAmount;
		this.baseAmount = extraChargeLookupBuilder.baseAmount;
		this.extraChargeConfirmationOption =
			extraChargeLookupBuilder.extraChargeConfirmationOption;

		this.extraChargeType = extraChargeLookupBuilder.extraChargeType;

		this.operationResult = extraChargeLookupBuilder.operationResult;
	}

	/**
	 * {@code true} whether extra charge is allowed, {@code false} - otherwise.
	 * @return whether extra charge is allowed
	 */
	public boolean isAllowExtraCharge () {
		return this.allowExtraCharge;
	}

	/**
	 * The type of extra charge this outcome is about.
	 * @return the type of extra charge
	 */
	public ECLExtraChargeType getExtraChargeType () {
		return this.extraChargeType;
	}

	/**
	 * The total transaction amount.
	 * @return the total purchase amount
	 */
	public ECLMoney getTotalAmount () {
		return this.totalAmount;
	}

	/**
	 * The transaction amount before any service/convenience/surcharge fee is
	 * applied
	 * @return the total purchase amount
	 */
	public ECLMoney getBaseAmount () {
		return this.baseAmount;
	}
	

	/**
	*  Specifies how the surcharge fee is to be confirmed with cardholder.
	* @return How the Service/Surcharge fee should be confirmed
	* with cardholder.
	 */
	public ECLExtraChargeConfirmationOption
		getExtraChargeConfirmationOption () {
		return this.extraChargeConfirmationOption;
	}

	/**
	 * The result of the extra charge information retrieval operation
	 * @return the result of the extra charge information retrieval operation
	 */
	public ECLCommerceError getOperationResult () {
		return this.operationResult;
	}

	/**
	 * Prints only the flag when the fee is not allowed, e.g. "ExtraChargeAllowed: false"; the
	 * type, amounts and option follow only when it is allowed.
	 */
	@Override
	public String toString () {
		StringBuilder retValue = new StringBuilder ();
		retValue.append ("ExtraChargeAllowed: ");
		retValue.append (this.allowExtraCharge);

		if (allowExtraCharge)
		{
			retValue.append ("\nType: ");
			retValue.append (this.extraChargeType);
	
			if (this.totalAmount != null)
			{
				retValue.append ("\nTotalAmount: ");
				retValue.append (this.totalAmount.presentation ());
			}
	
			// The subclass text is appended only when `ECLStringUtil.isNullOrEmpty` rejects it; a
			// flat outcome with no amount returns null and adds nothing.
			String subExtraChargePresentation = describeExtraCharge ();
			if (!ECLStringUtil.isNullOrEmpty (subExtraChargePresentation,
				true))
			{
				retValue.append ("\n").append (subExtraChargePresentation);
			}
	
			if (this.baseAmount != null)
			{
				retValue.append ("\nBaseAmount: ");
				retValue.append (this.baseAmount.presentation ());
			}

			if (this.extraChargeConfirmationOption != null) {
				retValue.append("\nExtraChargeConfirmationOption: ");
				retValue.append(this.extraChargeConfirmationOption);
			}
		}

		return retValue.toString ();
	}

	/**
	 * Gives subclasses read access to the private amount so each can decide whether to expose it.
	 */
	protected ECLMoney getExtraChargeAmountValue() {
		return this.extraChargeAmount;
	}

	/**
	 * Subclass hook that returns the fee line for `toString()`; it may return null.
	 */
	protected abstract String describeExtraCharge ();

	public abstract ECLMoney getExtraChargeAmount ();

	public abstract Double getExtraChargePercent ();

	/**
	 * Builder for instantiating service/convenience/surcharge fee lookup outcome
	 */
	public static class Builder extends GenericBuilder<Builder> {
		@Override
		public Builder self () {
			return this;
		}

		/**
		 * Returns null when the inputs do not fit a case, so callers must check the result.
		 */
		@Override
		public ECLExtraChargeLookupOutcome build () {
			ECLExtraChargeLookupOutcome outcome = null;

			// Flat fee: when it is not allowed, every builder value is dropped; when it is
			// allowed, an amount is needed, otherwise the result is null.
			if (super.extraChargeType == ECLExtraChargeType.SERVICE_FEE_A)
			{
				if (!allowExtraCharge) {
					outcome= new ECLExtraChargeLookupOutcomeFlatAmount();
				} else if (extraChargeAmount != null) {
					outcome = new ECLExtraChargeLookupOutcomeFlatAmount(this);
				}
			}
			else if ((super.extraChargeType == ECLExtraChargeType.SERVICE_FEE_P) ||
				(super.extraChargeType == ECLExtraChargeType.CREDIT_SURCHARGE))
			{
				// Percentage fee: when it is not allowed, only the type and the amount-required
				// flag survive; when it is allowed, a percent is needed, otherwise the result is
				// null.
				if (!allowExtraCharge) {
					outcome = new ECLExtraChargeLookupOutcomePercentage(extraChargeType,
							extraChargeAmountRequired);
				} else if (extraChargePercent != null) {
					outcome = new ECLExtraChargeLookupOutcomePercentage(this);
				}
			}
			else	
			{
				// Any other type, including null, yields an outcome only when an operation result
				// was set; it is always the percentage subclass.
				if (super.operationResult != null)
				{
					outcome = new ECLExtraChargeLookupOutcomePercentage(this);
				}
			}

			return outcome;
		}
	}

	/**
	 * Generic builder for instantiating service/convenience/surcharge fee lookup outcome
	 */
	public static abstract class GenericBuilder<T extends GenericBuilder<T>> {
		
		protected ECLExtraChargeType		extraChargeType;

		protected boolean					allowExtraCharge;

		protected ECLMoney					extraChargeAmount;

		protected ECLMoney					totalAmount;

		protected ECLMoney					baseAmount;

		protected BigDecimal				extraChargePercent;

		protected ECLExtraChargeConfirmationOption
										    extraChargeConfirmationOption;

		protected ECLCommerceError			operationResult;

		/**
		 * Read only by the percentage outcome, where it controls whether `getExtraChargeAmount()`
		 * exposes the amount.
		 */
		protected boolean				    extraChargeAmountRequired;

		public GenericBuilder () {
		}

		/**
		 * Returns the concrete builder so chained setters keep the subclass type.
		 */
		public abstract T self ();

		public T extraChargeType (
			ECLExtraChargeType extraChargeType) {
			this.extraChargeType = extraChargeType;

			return self ();
		}

		public T allowExtraCharge (boolean allowExtraCharge) {
			this.allowExtraCharge = allowExtraCharge;

			return self ();
		}

		/**
		 * Only a whole value of "y" or "Y" gives true; "Yes", "N", empty or null give false.
		 */
		public T allowExtraCharge (String allowExtraCharge) {
			if ((allowExtraCharge == null) || allowExtraCharge.isEmpty ()) {
				this.allowExtraCharge = false;
			} else {
				this.allowExtraCharge =
					(allowExtraCharge.toUpperCase ().compareTo ("Y") == 0);
			}

			return self ();
		}

		public T extraChargeAmount (ECLMoney extraChargeAmount) {
			this.extraChargeAmount = extraChargeAmount;

			return self ();
		}

		/**
		 * Sets the amount only when the currency is non-null and the text parses, e.g. "1.50"
		 * becomes 1.5. On a parse failure the exception is swallowed and any earlier amount is
		 * kept.
		 */
		public T extraChargeAmount (ECLCurrencyCode currencyCode,
			String extraChargeAmount) {
			if ((currencyCode != null) &&
				(extraChargeAmount != null) && !extraChargeAmount.isEmpty ()) {
				try {
					double extraChargeAmountValue =
						Double.parseDouble (extraChargeAmount);

					this.extraChargeAmount =
						new ECLMoney (currencyCode, extraChargeAmountValue);
				} catch (Exception e) {}
			}

			return self ();
		}

		public T extraChargeAmountRequired (boolean extraChargeAmountRequired) {
			this.extraChargeAmountRequired = extraChargeAmountRequired;

			return self ();
		}

		public T baseAmount (ECLMoney baseAmount) {
			this.baseAmount = baseAmount;

			return self ();
		}

		/**
		 * Uses the same lenient parsing as the string amount setter: a null currency, empty text
		 * or unparsable text leaves the previous value.
		 */
		public T baseAmount (ECLCurrencyCode currencyCode, String baseAmount) {
			if ((currencyCode != null) && (baseAmount != null) &&
				!baseAmount.isEmpty ()) {
				try {
					double baseAmountValue = Double.parseDouble (baseAmount);

					this.baseAmount = new ECLMoney (currencyCode,
						baseAmountValue);
				} catch (Exception e) {}
			}

			return self ();
		}

		public T totalAmount (ECLMoney totalAmount) {
			this.totalAmount = totalAmount;

			return self ();
		}

		/**
		 * Uses the same lenient parsing; an invalid input leaves the previous total unchanged.
		 */
		public T totalAmount (ECLCurrencyCode currencyCode, String totalAmount) {
			if ((currencyCode != null) && (totalAmount != null) &&
				!totalAmount.isEmpty ()) {
				try {
					double totalAmountValue = Double.parseDouble (totalAmount);

					this.totalAmount = new ECLMoney (currencyCode,
						totalAmountValue);
				} catch (Exception e) {}
			}

			return self ();
		}

		/**
		 * `new BigDecimal(double)` keeps the exact binary value, but the outcome converts it back
		 * to `Double`, so the round trip returns the same double.
		 */
		public T extraChargePercent (double extraChargePercent) {
			this.extraChargePercent = new BigDecimal (extraChargePercent);

			return self ();
		}

		/**
		 * Empty, null or unparsable text leaves the previous percent in place.
		 */
		public T extraChargePercent (String extraChargePercent) {
			if ((extraChargePercent != null) && !extraChargePercent.isEmpty ()) {
				try {
					double extraChargePercentValue =
						Double.parseDouble (extraChargePercent);

					this.extraChargePercent =
						new BigDecimal (extraChargePercentValue);
				} catch (Exception e) {}
			}

			return self ();
		}

		public T extraChargeConfirmationOption(
			ECLExtraChargeConfirmationOption confirmationOption) {
			this.extraChargeConfirmationOption = confirmationOption;

			return self();
		}

		public T operationResult (ECLCommerceError operationResult) {
			this.operationResult = operationResult;

			return self ();
		}

		public abstract ECLExtraChargeLookupOutcome build ();
	}
}
