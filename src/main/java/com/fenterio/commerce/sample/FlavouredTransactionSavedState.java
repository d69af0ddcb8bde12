/*
 * Singleton that holds the account listener and points it at a new MainActivity or Handler; both
 * updates ignore null arguments and do nothing until accountListener is set.
 */
package com.fenterio.commerce.sample;

import com.fenterio.commerce.ECLAccountListener;

import nornelin.os.Handler;

public class FlavouredTransactionSavedState {

	final public static FlavouredTransactionSavedState INSTANCE = new FlavouredTransactionSavedState();

	public ECLAccountListener accountListener;

	private FlavouredTransactionSavedState() {}

	public void updateListenerActivity(final MainActivity newActivity) {
		if (newActivity == null) return;

		// The cast requires the listener to be a CommerceAccountListener; any other type throws
		// ClassCastException.
		if (accountListener != null) {
			((CommerceAccountListener)accountListener).updateActivity(newActivity);
		}
	}

	public void updateListenerHandler(final Handler newHandler) {
		if (newHandler == null) return;

		if (accountListener != null) {
			((CommerceAccountListener)accountListener).updateHandler(newHandler);
		}
	}
}
