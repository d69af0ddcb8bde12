package com.fenterio.commerce.datatype;

import java.math.BigDecimal;

/**
 * Class containing configuration information of the service fee to be added
 * to transactions. Note this class is immutable and can only be built by 
 * its Builder.
 * 
 */
public class ECLServiceFeePreference {
	
	private final boolean allowServiceFee;
	private final ECLMoney serviceFeeAmount;
	private final BigDecimal serviceFeePercent;
	private final ECLServiceFeeType serviceFeeType;
	private final boolean allowRefund;

	/**
	 * Creates an instance with default values: service fees and refunds not allowed,
	 * no amount, percent or type.
	 */
	private ECLServiceFeePreference() {
		// Used by build when service fees are not allowed.
		this.allowServiceFee = false;
		this.serviceFeeAmount = null;
		this.serviceFeePercent = null;
		this.serviceFeeType = null;
		this.allowRefund = false;
	}
	
	private ECLServiceFeePreference(Builder serviceFeeBuilder) {
		this.allowServiceFee = serviceFeeBuilder.allowServiceFee;
		this.serviceFeeType = serviceFeeBuilder.serviceFeeType;
		this.serviceFeeAmount = serviceFeeBuilder.serviceFeeAmount;
		this.serviceFeePercent = serviceFeeBuilder.serviceFeePercent;
		this.allowRefund = serviceFeeBuilder.allowRefund;
	}

	public boolean isAllowServiceFee() {
		return allowServiceFee;
	}

	public ECLMoney getServiceFeeAmount() {
		return serviceFeeAmount;
	}

	public BigDecimal getServiceFeePercent() {
		return serviceFeePercent;
	}

	public ECLServiceFeeType getServiceFeeType() {
		return serviceFeeType;
	}

	public boolean isAllowRefund() {
		return allowRefund;
	}
	
	/**
	 * Builder for ECLServiceFeePreference
	 * 
	 */
	public static class Builder {
		private boolean allowServiceFee;
		private ECLServiceFeeType serviceFeeType;
		private ECLMoney serviceFeeAmount;
		private BigDecimal serviceFeePercent;
		private boolean allowRefund;
		
		public Builder() {}

		public Builder allowServiceFee(boolean allowServiceFee) {
			this.allowServiceFee = allowServiceFee;
			return this;
		}

		public Builder allowServiceFee(String allowServiceFee) {
			if(allowServiceFee == null || allowServiceFee.isEmpty()) {
				this.allowServiceFee = false;
			}
			else {
				// Only "Y" in either case gives true; "yes", "N" or any other text gives false.
				this.allowServiceFee = allowServiceFee.toUpperCase().compareTo("Y") == 0 ? true : false;
			}
			return this;
		}
		
		public Builder allowRefund(String allowRefund) {
			if(allowRefund == null || allowRefund.isEmpty()) {
				this.allowRefund = false;
			}
			else {
				// Same rule as allowServiceFee: only "Y" or "y" is true.
				this.allowRefund = allowRefund.toUpperCase().compareTo("Y") == 0 ? true : false;
			}
			return this;
		}
		
		public Builder allowRefund(boolean allowRefund) {
			this.allowRefund = allowRefund;
			return this;
		}
		
		public Builder serviceFeeType(String serviceFeeType) {
			// Null or empty input leaves any earlier type in place.
			if(serviceFeeType == null || serviceFeeType.isEmpty()) {
				// Do nothing
			}
			else{
				// "p" or "P" means percentage and "a" or "A" fixed amount. Any other text also
				// leaves the type unchanged.
				if("p".compareToIgnoreCase(serviceFeeType) == 0) {
					this.serviceFeeType = ECLServiceFeeType.PERCENTAGE;
				}
				else if("a".compareToIgnoreCase(serviceFeeType) == 0) {
					this.serviceFeeType = ECLServiceFeeType.FIXED_AMOUNT;
				}
			}
			return this;
		}
		
		public Builder serviceFeeType(ECLServiceFeeType serviceFeeType) {
			// Overrides unconditionally, unlike the amount and percent setters, which only accept
			// a value matching the current type.
			this.serviceFeeType = serviceFeeType;
			return this;
		}

		/*
		 * The amount is only set if no service fee type is set yet or the type is FIXED_AMOUNT;
		 * setting it fixes the type to FIXED_AMOUNT.
		 */
		public Builder serviceFeeAmount(ECLMoney serviceFeeAmount) {
			// Order matters: once a percent is set the type is PERCENTAGE and the amount is
			// ignored. The reverse holds for serviceFeePercent.
			if(this.serviceFeeType == null || this.serviceFeeType == ECLServiceFeeType.FIXED_AMOUNT) {
				this.serviceFeeAmount = serviceFeeAmount;
				// an amount implies a fixed amount fee
				this.serviceFeeType = ECLServiceFeeType.FIXED_AMOUNT;
			}
			return this;
		}

		public Builder serviceFeeAmount(ECLCurrencyCode currencyCode, String serviceFeeAmount) {
			if(currencyCode == null || serviceFeeAmount == null || serviceFeeAmount.isEmpty()) {
				// Do nothing
			}
			else{
				try {
					if(this.serviceFeeType == null || this.serviceFeeType == ECLServiceFeeType.FIXED_AMOUNT) {
						// Unparseable text such as "abc" throws NumberFormatException, which is
						// caught below with the builder unchanged.
						double serviceFeeAmountValue = Double.parseDouble(serviceFeeAmount);
						this.serviceFeeAmount = new ECLMoney(currencyCode, serviceFeeAmountValue);
						// an amount implies a fixed amount fee
						this.serviceFeeType = ECLServiceFeeType.FIXED_AMOUNT;
					}
				} catch (Exception e) {
					// unparseable amount: leave the builder unchanged
				}
			}
			return this;
		}
		/*
		 * The percent is only set if no service fee type is set yet or the type is PERCENTAGE;
		 * setting it fixes the type to PERCENTAGE.
		 */
		public Builder serviceFeePercent(double serviceFeePercent) {
			if(this.serviceFeeType == null || this.serviceFeeType == ECLServiceFeeType.PERCENTAGE) {
				// new BigDecimal(double) keeps the double's exact binary value: 2.5 stays 2.5, but
				// 0.1 becomes a long expansion.
				BigDecimal serviceFeePercentValue = new BigDecimal(serviceFeePercent);
				this.serviceFeePercent = serviceFeePercentValue;
				// a percent implies a percentage fee
				this.serviceFeeType = ECLServiceFeeType.PERCENTAGE;
			}
			return this;

		}

		public Builder serviceFeePercent(String serviceFeePercent) {
			if(serviceFeePercent == null || serviceFeePercent.isEmpty()) {
				// Do nothing
			}
			else{
				try {
					if(this.serviceFeeType == null || this.serviceFeeType == ECLServiceFeeType.PERCENTAGE) {
						double serviceFeePercentValue = Double.parseDouble(serviceFeePercent);
						this.serviceFeePercent = new BigDecimal(serviceFeePercentValue);
						// a percent implies a percentage fee
						this.serviceFeeType = ECLServiceFeeType.PERCENTAGE;
					}
				} catch (Exception e) {
					// unparseable percent: leave the builder unchanged
				}
			}
			return this;

		}
		
		/*
		 * If service fees are not allowed, an instance with default values is returned.
		 * If they are allowed, an instance is only returned when an amount or a percent
		 * has been set; otherwise null is returned.
		 */
		public ECLServiceFeePreference build( ) {
			ECLServiceFeePreference builtServiceFeePreference = null;
			// When fees are not allowed, every other setting is discarded and the default instance
			// is returned.
			if(!this.allowServiceFee) {
				builtServiceFeePreference = new ECLServiceFeePreference();
			}
			else if(this.serviceFeePercent != null || this.serviceFeeAmount != null) {
				builtServiceFeePreference = new ECLServiceFeePreference(this);
			}
			return builtServiceFeePreference;
		}

	}

}
