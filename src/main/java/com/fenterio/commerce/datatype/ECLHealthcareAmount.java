/*
 * Groups optional healthcare amounts by category, each an ECLMoney. The constructor is private, so
 * instances come only from Builder. Callers set any subset of categories through chained setters
 * and then call build, which copies the builder's current values into a new object that has no
 * setters. Categories never set stay null in the result.
 */
package com.fenterio.commerce.datatype;

public class ECLHealthcareAmount
{
	private ECLMoney overTheCounterAmount;

	private ECLMoney prescriptionAmount;

	private ECLMoney clinicAmount;

	private ECLMoney dentalAmount;

	private ECLMoney visionAmount;

	private ECLMoney transitAmount;

	private ECLHealthcareAmount()
	{ }

	public ECLMoney getOverTheCounterAmount()
	{
		return overTheCounterAmount;
	}

	public ECLMoney getPrescriptionAmount()
	{
		return prescriptionAmount;
	}

	public ECLMoney getClinicAmount()
	{
		return clinicAmount;
	}

	public ECLMoney getDentalAmount()
	{
		return dentalAmount;
	}

	public ECLMoney getVisionAmount()
	{
		return visionAmount;
	}

	public ECLMoney getTransitAmount()
	{
		return transitAmount;
	}

	/**
	 * Calling a setter again replaces the earlier value; null is accepted and stored as is.
	 */
	public static class Builder
	{
		private ECLMoney overTheCounterAmount;

		private ECLMoney prescriptionAmount;

		private ECLMoney clinicAmount;

		private ECLMoney dentalAmount;

		private ECLMoney visionAmount;

		private ECLMoney transitAmount;

		public Builder()
		{
		}

		public Builder overTheCounterAmount(ECLMoney overTheCounterAmount)
		{
			this.overTheCounterAmount = overTheCounterAmount;
			return this;
		}

		public Builder prescriptionAmount(ECLMoney prescriptionAmount)
		{
			this.prescriptionAmount = prescriptionAmount;
			return this;
		}

		public Builder clinicAmount(ECLMoney clinicAmount)
		{
			this.clinicAmount = clinicAmount;
			return this;
		}

		public Builder dentalAmount(ECLMoney dentalAmount)
		{
			this.dentalAmount = dentalAmount;
			return this;
		}

		public Builder visionAmount(ECLMoney visionAmount)
		{
			this.visionAmount = visionAmount;
			return this;
		}

		public Builder transitAmount(ECLMoney transitAmount)
		{
			this.transitAmount = transitAmount;
			return this;
		}

		/**
		 * Each call makes a fresh instance, so the builder can be reused and later setter calls do
		 * not change objects already built, though those objects share the same ECLMoney
		 * references.
		 */
		public ECLHealthcareAmount build()
		{
			ECLHealthcareAmount healthcareAmount = new ECLHealthcareAmount();

			healthcareAmount.overTheCounterAmount = overTheCounterAmount;
			healthcareAmount.prescriptionAmount = prescriptionAmount;
			healthcareAmount.clinicAmount = clinicAmount;
			healthcareAmount.dentalAmount = dentalAmount;
			healthcareAmount.visionAmount = visionAmount;
			healthcareAmount.transitAmount = transitAmount;

			return healthcareAmount;
		}
	}
}
