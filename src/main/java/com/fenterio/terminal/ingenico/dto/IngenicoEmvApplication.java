/*
 * Describes one EMV application: an identifier fixed at construction, plus a priority, a
 * cardholder confirmation flag, a label and a preferred name that are set afterward. toString
 * prints all five fields.
 */
package com.fenterio.terminal.ingenico.dto;

public class IngenicoEmvApplication {
 
	private String applicationIdentifier 		= null;
	/**
	 * Stays -1 until setApplicationPriority is called, so an unset priority can be told apart from
	 * any value a caller sets, except -1 itself.
	 */
	private int applicationPriority 			= -1;
	/**
	 * A boxed Boolean gives three states: null when never set, otherwise true or false.
	 */
	private Boolean cardholderConfirmationRequired 	= null;
	private String applicationLabel 			= null;
	private String applicationPreferredName 	= null;
	
	public IngenicoEmvApplication(String applicationIdentifier) {
		this.applicationIdentifier = applicationIdentifier; 
	}

	public String getApplicationIdentifier() {
		return applicationIdentifier;
	}
	
	public int getApplicationPriority() {
		return applicationPriority;
	}

	public void setApplicationPriority(int applicationPriority) {
		this.applicationPriority = applicationPriority;
	}

	public Boolean getCardholderConfirmationRequired() {
		return cardholderConfirmationRequired;
	}

	public void setCardholderConfirmationRequired(Boolean cardholderConfirmationRequired) {
		this.cardholderConfirmationRequired = cardholderConfirmationRequired;
	}

	public String getApplicationLabel() {
		return applicationLabel;
	}

	public void setApplicationLabel(String applicationLabel) {
		this.applicationLabel = applicationLabel;
	}

	public String getApplicationPreferredName() {
		return applicationPreferredName;
	}

	public void setApplicationPreferredName(String applicationPreferredName) {
		this.applicationPreferredName = applicationPreferredName;
	}

	@Override
	public String toString() {
		// String fields are wrapped in single quotes even when null. For example, new
		// IngenicoEmvApplication("A1") prints applicationIdentifier='A1', applicationPriority=-1,
		// cardholderConfirmationRequired=null, applicationLabel='null'.
		return "IngenicoEmvApplication{" +
				"applicationIdentifier='" + applicationIdentifier + '\'' +
				", applicationPriority=" + applicationPriority +
				", cardholderConfirmationRequired=" + cardholderConfirmationRequired +
				", applicationLabel='" + applicationLabel + '\'' +
				", applicationPreferredName='" + applicationPreferredName + '\'' +
				'}';
	}
}
