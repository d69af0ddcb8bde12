// Stand-in for the StarIO printer library's exception (no StarIO artifact is served by a Maven
// registry). Only what the SDK calls: a message constructor.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {

    public StarIOPortException(String message) {
        super(message);
    }
}
