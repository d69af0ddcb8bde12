/*
 * A checked exception that carries only a message, so any code that throws it must catch it or
 * declare it.
 */
package com.fenterio.commerce;

class CommerceException extends Exception {
    public CommerceException(String message) {
        super(message);
    }
}
