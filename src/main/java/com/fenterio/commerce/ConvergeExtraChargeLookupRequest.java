package com.fenterio.commerce;

/**
 * ConvergeExtraChargeLookupRequest is a ConvergeCardLookupRequest used for the extra charge lookup feature; it keeps
 * the original extra charge lookup data.
 */
public class ConvergeExtraChargeLookupRequest extends ConvergeCardLookupRequest {
	
	/**
	 * Keeps the extra charge lookup data with its own type, since the parent stores only the
	 * fields copied out of it.
	 */
	public final ECLExtraChargeLookupData originalExtraChargeLookupData;
	
	public ConvergeExtraChargeLookupRequest(ECLTerminalConfiguration terminalConfiguration,
	                         MerchantCredentials credentials, 
	                         TransactionType apiType,
	                         ECLExtraChargeLookupData extraChargeLookupData, 
	                         CurrencyTransaction transaction)
	{
		// The same object serves as the card lookup data, so ECLExtraChargeLookupData must stay
		// usable where ECLCardLookupData is expected.
		super(terminalConfiguration,
		      credentials,
		      apiType,
		      extraChargeLookupData,
		      transaction);
		
		this.originalExtraChargeLookupData = extraChargeLookupData;
	}
}
