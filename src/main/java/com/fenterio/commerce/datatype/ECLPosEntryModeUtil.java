/*
 * Translates general POS entry modes into their E4 protocol counterparts, and works out card
 * presence from an entry mode. The conversion has three outcomes: an E4 value, E4 NO_MATCH for
 * modes E4 cannot express, or null when no mode is given or the mode is UNSET or UNKNOWN. Only
 * keyed entry with unknown presence needs the card-presence input to choose its E4 value.
 */
package com.fenterio.commerce.datatype;

public class ECLPosEntryModeUtil {

	/**
	 * isCardPresent matters only for MANUAL_ENTRY_PRESENCE_UNKNOWN; any value but YES, including
	 * null or UNKNOWN, yields the card-not-present E4 mode.
	 */
	public static ECLPosEntryModeE4 convertCardPosEntryModeToE4(ECLPosEntryMode posEntryMode, ECLTriState isCardPresent) {
		ECLPosEntryModeE4 posEntryModeE4 = null;

		// A null mode skips the switch and leaves the result null, the same outcome as UNSET and
		// UNKNOWN.
		if (posEntryMode != null){
			switch (posEntryMode) {
				case UNSET:
					break;
	
				case NO_MATCH:
					posEntryModeE4 = ECLPosEntryModeE4.NO_MATCH;
					break;
	
				case UNKNOWN:
					break;
	
				case MANUAL_ENTRY_CARD_PRESENT:
					posEntryModeE4 = ECLPosEntryModeE4.MANUAL_ENTRY_CARD_PRESENT;
					break;
	
				case SWIPED:
				case SWIPED_ALL_TRACKS:
					posEntryModeE4 = ECLPosEntryModeE4.SWIPED;
					break;
				
				// Bar code, OCR and eCommerce have no E4 entry mode, so they map to NO_MATCH
				// rather than null.
				case BAR_CODE:
					posEntryModeE4 = ECLPosEntryModeE4.NO_MATCH;
					break;
					
				case OCR:
					posEntryModeE4 = ECLPosEntryModeE4.NO_MATCH;
					break;
					
				case EMV_CHIP_WITH_CVV_OR_ICVV:
					posEntryModeE4 = ECLPosEntryModeE4.EMV_CHIP_WITH_CVV_OR_ICVV;
					break;
	
				case EMV_CHIP_PROXIMITY:
					posEntryModeE4 = ECLPosEntryModeE4.EMV_CHIP_PROXIMITY;
					break;
	
				case MANUAL_ENTRY_CARD_NOT_PRESENT:
					posEntryModeE4 = ECLPosEntryModeE4.MANUAL_ENTRY_CARD_NOT_PRESENT;
					break;
					
				case EMV_CHIP_MSR_FALLBACK:
					posEntryModeE4 = ECLPosEntryModeE4.EMV_CHIP_MSR_FALLBACK;
					break;
	
				case ECOMMERCE:
					posEntryModeE4 = ECLPosEntryModeE4.NO_MATCH;
					break;
	
				case MSD_PROXIMITY:
					posEntryModeE4 = ECLPosEntryModeE4.MSD_PROXIMITY;
					break;
	
				case EMV_CHIP_WITH_NO_CVV_OR_ICVV:
					posEntryModeE4 = ECLPosEntryModeE4.EMV_CHIP_WITH_NO_CVV_OR_ICVV;
					break;
				
				case MANUAL_ENTRY_PRESENCE_UNKNOWN:
					posEntryModeE4 = isCardPresent == ECLTriState.YES ? ECLPosEntryModeE4.MANUAL_ENTRY_CARD_PRESENT
																	: ECLPosEntryModeE4.MANUAL_ENTRY_CARD_NOT_PRESENT;
					break;
				
				default:	
			}
		}
		
		return posEntryModeE4;
	}

	public static ECLTriState determineCardPresenceFromEntryMode(ECLPosEntryMode posEntryMode) {
		ECLTriState isCardPresent = ECLTriState.UNKNOWN;
	
		// posEntryMode must not be null, because switching on a null enum throws
		// NullPointerException.
		switch (posEntryMode) {
			case UNSET:
				isCardPresent = ECLTriState.UNKNOWN;
				break;
				
			// NO_MATCH keeps the initial UNKNOWN.
			case NO_MATCH:
				break;
				
			case UNKNOWN:
				isCardPresent = ECLTriState.UNKNOWN;
				break;
	
			case MANUAL_ENTRY_CARD_PRESENT:
				isCardPresent = ECLTriState.YES;
				break;
				
			case SWIPED:
				isCardPresent = ECLTriState.YES;		
				break;
				
			case SWIPED_ALL_TRACKS:
				isCardPresent = ECLTriState.YES;
				break;
				
			case BAR_CODE:
				isCardPresent = ECLTriState.UNKNOWN;
				break;
				
			case  OCR:
				isCardPresent = ECLTriState.UNKNOWN;
				break;
				
			case EMV_CHIP_WITH_CVV_OR_ICVV:
				isCardPresent = ECLTriState.YES;
				break;
				
			case EMV_CHIP_PROXIMITY:
				isCardPresent = ECLTriState.YES;
				break;
				
			case MANUAL_ENTRY_CARD_NOT_PRESENT:
				isCardPresent = ECLTriState.NO;
				break;
				
			case EMV_CHIP_MSR_FALLBACK:
				isCardPresent = ECLTriState.YES;
				break;
				
			case ECOMMERCE:
				isCardPresent = ECLTriState.UNKNOWN;
				break;
				
			case MSD_PROXIMITY:
				isCardPresent = ECLTriState.YES;
				break;
				
			case EMV_CHIP_WITH_NO_CVV_OR_ICVV:
				isCardPresent = ECLTriState.YES;
				break;
			
			// This returns UNKNOWN, so passing the result back into convertCardPosEntryModeToE4
			// for the same mode selects MANUAL_ENTRY_CARD_NOT_PRESENT.
			case MANUAL_ENTRY_PRESENCE_UNKNOWN:
				isCardPresent = ECLTriState.UNKNOWN;
				break;
				
			default:
				isCardPresent = ECLTriState.UNKNOWN;

		}
		
		return isCardPresent;
	}

}
