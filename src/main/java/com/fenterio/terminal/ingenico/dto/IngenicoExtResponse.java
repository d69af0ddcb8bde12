package com.fenterio.terminal.ingenico.dto;

/**
 * Base of the replies the client gives when a selection was handed to it (the "Ext" callbacks).
 */
public abstract class IngenicoExtResponse {
}
