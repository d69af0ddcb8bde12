/*
 * Bundles a Command, its string form and a timeout so the three can be run together through
 * LandiCommunicationManager.execute; equality and hashing depend only on the Command.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;

public class LandiCommand {
    private final Command command;
    private final String commandString;
    private final int timeoutMillis;

    public LandiCommand(Command cmd, String cmdString, int timeout) {
        command = cmd;
        commandString = cmdString;
        // The timeout is given in seconds and stored in milliseconds, e.g. 30 becomes 30000;
        // inputs above 2147483 overflow int.
        timeoutMillis = timeout * 1000;

    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else if (LandiCommand.class != other.getClass()) {
            return false;
        } else {
            LandiCommand otherCommand = (LandiCommand) other;
            // Two instances with the same Command but different strings or timeouts are equal.
            return command == otherCommand.command;
        }
    }

    public int hashCode() {
        return command == null ? 0 : command.hashCode();
    }

    public void execute(LandiCommunicationManager landiDeviceAdapter, CommandCallback callback) {
        landiDeviceAdapter.execute(command, commandString, timeoutMillis, callback);
    }

    public String toString() {
        // Throws NullPointerException if the command passed to the constructor was null.
        return command.toString();
    }
}
