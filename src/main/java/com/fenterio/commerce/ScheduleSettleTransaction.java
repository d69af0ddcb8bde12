/*
 * A settle transaction of type SCHEDULE_SETTLE that asks for no tax, gratuity or discount, since
 * each of these three checks returns false.
 */
package com.fenterio.commerce;

class ScheduleSettleTransaction extends Transaction implements ECLSettleTransactionInterface {

	ScheduleSettleTransaction() {
		super(ECLTransactionType.SCHEDULE_SETTLE);
	}

	@Override
	public boolean isTaxRequired() {
		return false;
	}

	@Override
	public boolean isGratuityRequired() {
		return false;
	}

	@Override
	public boolean isDiscountRequired() {
		return false;
	}

	
}
