/*
 * Mutable request naming a predefined message to show and an optional display time.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.IngenicoPredefinedMessageType;

public class IngenicoShowPredefinedMessageRequest {
    private IngenicoPredefinedMessageType predefinedMessageType = null;
    /**
     * Boxed so that null can mean no display time was given; no range or unit is enforced here.
     */
    private Integer displayTime = null;

    public void setPredefinedMessageType(IngenicoPredefinedMessageType predefinedMessageType) {
        this.predefinedMessageType = predefinedMessageType;
    }

    public IngenicoPredefinedMessageType getPredefinedMessageType() {
        return predefinedMessageType;
    }

    public void setDisplayTime(Integer displayTime) {
        this.displayTime = displayTime;
    }

    public Integer getDisplayTime() {
        return displayTime;
    }
}
