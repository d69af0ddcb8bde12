package com.fenterio.commerce.datatype;

public enum ECLExtraChargeType
{
	NONE,
	UNKNOWN,
	CREDIT_SURCHARGE,
	SERVICE_FEE_P,
	SERVICE_FEE_A;

	/**
	 * Null, NONE and UNKNOWN are all not known types.
	 */
	public static boolean isKnownType(ECLExtraChargeType extraChargeType)
	{
		return extraChargeType != null && extraChargeType != UNKNOWN && extraChargeType != NONE;
	}

	/**
	 * Establish whether a specified extra charge type is associated with a service fee.
	 * @param extraChargeType The extra charge type.
	 * @return Whether the extra charge type is associated with a service fee.
	 */
	public static boolean isServiceFeeType(ECLExtraChargeType extraChargeType)
	{
		return extraChargeType != null && (extraChargeType == SERVICE_FEE_P || extraChargeType == SERVICE_FEE_A);
	}
}
