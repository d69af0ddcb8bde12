package com.fenterio.terminal.ingenico;

/**
 * A message received from the device, queued on a CommandResponseQueue. handle() passes the
 * response to the matching method of the given handler.
 */
public interface Response {
    void handle(ResponseHandler responseHandler);
}
