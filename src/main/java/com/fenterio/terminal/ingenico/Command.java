package com.fenterio.terminal.ingenico;

/**
 * A unit of work queued on a CommandResponseQueue and run on its worker thread.
 */
public interface Command {
    void execute();
}
