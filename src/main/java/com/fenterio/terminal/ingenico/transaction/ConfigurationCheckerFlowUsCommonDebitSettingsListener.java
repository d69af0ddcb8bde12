/*
 * Callback contract for the US Common Debit settings check: exactly one of the two methods reports
 * success, or failure with a wrapper error.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowListener;

public interface ConfigurationCheckerFlowUsCommonDebitSettingsListener extends TransactionFlowListener {

	void onConfigurationCheckerCheckUsCommonDebitSettingsCompleted();
	void onConfigurationCheckerCheckUsCommonDebitSettingsFailed(IngenicoRbaWrapperError error);

}
