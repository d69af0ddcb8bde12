package com.fenterio.terminal.roam;

import com.fenterio.terminal.roam.error.RuaWrapperError;

/**
 * A wrapper call that could not be answered, with the reason.
 */
public class RuaWrapperException extends Exception {

    private final RuaWrapperError error;

    public RuaWrapperException(RuaWrapperError error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public RuaWrapperError getError() {
        return error;
    }
}
