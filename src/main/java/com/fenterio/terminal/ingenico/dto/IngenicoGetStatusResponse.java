/*
 * Holds the result of a status query: the status indicator, a form name and display text. All
 * three are set in the constructor and read through getters.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.IngenicoStatusIndicator;

public class IngenicoGetStatusResponse {
	private final IngenicoStatusIndicator statusIndicator;
	private final String formName;
	private final String displayText;


	public IngenicoGetStatusResponse(final IngenicoStatusIndicator ingenicoStatusIndicator, final String formName, final String displayText) {
		this.statusIndicator = ingenicoStatusIndicator;
		this.formName = formName;
		this.displayText = displayText;
	}

	public IngenicoStatusIndicator getStatusIndicator() {
		return statusIndicator;
	}

	public String getFormName() {
		return formName;
	}

	public String getDisplayText() {
		return displayText;
	}
}
