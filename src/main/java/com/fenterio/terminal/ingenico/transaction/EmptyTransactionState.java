/*
 * Declares a package-private class with no fields or methods.
 */
package com.fenterio.terminal.ingenico.transaction;

class EmptyTransactionState {
}
