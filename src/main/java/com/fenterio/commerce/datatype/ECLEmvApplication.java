package com.fenterio.commerce.datatype;

/**
 * An application on an EMV card, offered to the cardholder or the app when more than one could
 * be used. Only the AID is required; the others may be null.
 */
public class ECLEmvApplication {
    private final String aid;
    private final Integer priority;
    private final Boolean cardholderConfirmationRequired;
    private final String name;

    /**
     * @param aid the application identifier
     * @param priority the application priority indicator from the card
     * @param cardholderConfirmationRequired whether the card asks the cardholder to confirm the
     *        application
     * @param name the name to show for the application
     */
    public ECLEmvApplication(String aid, Integer priority, Boolean cardholderConfirmationRequired, String name) {
        this.aid = aid;
        this.priority = priority;
        this.cardholderConfirmationRequired = cardholderConfirmationRequired;
        this.name = name;
    }

    public String getAid() {
        return aid;
    }

    public String getName() {
        return name;
    }
}
