/*
 * An OCT funding transaction with no amount and no tax, gratuity or discount, and it does not
 * support receipts.
 */
package com.fenterio.commerce;

class OctFundingTransaction extends Transaction implements ECLOctFundingTransactionInterface {

     OctFundingTransaction() {
        super(ECLTransactionType.OCT_FUNDING);
    }

	@Override
	public boolean isTaxRequired() { return false; }

	@Override
	public boolean isGratuityRequired() 
	{ return false; }

	@Override
	public boolean isDiscountRequired() 
	{ return false; }

	@Override
	public	ECLCommerceError	checkReceiptSupport()
	{
		// The non-null error is the signal that receipts are unsupported for this transaction
		// type.
		return new ECLCommerceError( ECLCommerceError.Codes.ECLTransactionReceiptNotSupportedForOctFunding );
	}
}
