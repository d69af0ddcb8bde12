/*
 * Describes which entry modes a card read should accept (swipe, contactless magnetic stripe, chip
 * contact, chip contactless and manual entry) and whether language selection is forbidden. A new
 * request has every entry mode off and language selection forbidden. Each enable method stores its
 * argument as given, so passing false turns a mode back off.
 */
package com.fenterio.terminal.ingenico.dto;

public class IngenicoCardReadRequest {

	// Reader modes
	private boolean swipeEnabled 			= false;
	private boolean msdProximityEnabled 	= false;
	private boolean chipContactEnabled 		= false;
	private boolean chipProximityEnabled 	= false;
	private boolean manualEntryEnabled 		= false;

	// Language selection settings
	private boolean languageSelectionForbidden = true;
	
	public IngenicoCardReadRequest() {
		super();
	}

	public void enableSwipe(boolean enableSwipe) {
		this.swipeEnabled = enableSwipe;
	}
	
	public boolean isSwipeEnabled() {
		return swipeEnabled;
	}

	public void enableMsdProximity(boolean enableMsdProximity) {
		this.msdProximityEnabled = enableMsdProximity;
	}
	
	public boolean isMsdProximityEnabled() {
		return this.msdProximityEnabled;
	}

	public void enableChipContact(boolean enableChipContact) {
		this.chipContactEnabled = enableChipContact;
	}
	
	public boolean isChipContactEnabled() {
		return this.chipContactEnabled;
	}

	public void enableChipProximity(boolean enableChipProximity) {
		this.chipProximityEnabled = enableChipProximity;
	}
	
	public boolean isChipProximityEnabled() {
		return this.chipProximityEnabled; 
	}

	public void enableManualEntry(boolean enableManualEntry) {
		this.manualEntryEnabled = enableManualEntry;
	}
	
	public boolean isManualEntryEnabled() {
		return this.manualEntryEnabled;
	}

	/**
	 * Pass true to forbid language selection and false to allow it. It is forbidden by default.
	 */
	public void setForbidLanguageSelection(boolean forbidLanguageSelection) {
		this.languageSelectionForbidden = forbidLanguageSelection;
	}
	
	public boolean isLanguageSelectionForbidden() {
		return this.languageSelectionForbidden;
	}
	
}
