/*
 * Callbacks for an extra-charge confirmation operation. It reports its start with the lookup
 * outcome, then one of these: the customer accepted (with the customer-updated transaction state),
 * the customer asked to change card, or the operation failed with an RBA wrapper error. Two
 * further callbacks report an AVS field's entered value or its cancellation.
 */
package com.fenterio.terminal.ingenico.operation.listener;

import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupOutcome;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.transaction.TransactionState;

public interface IngenicoExtraChargeConfirmationOperationListener {
  void onExtraChargeConfirmationStarted(IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome);
  void onExtraChargeConfirmationAccepted(TransactionState customerUpdatedTransaction,
                                         IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome);
  void onExtraChargeConfirmationChangeCard(TransactionState transactionState);
  void onExtraChargeConfirmationFailure(IngenicoRbaWrapperError rbaWrapperError);

  void onRetrieveAvsFieldCancel(ECLAVSField avsField);
  void onAvsFieldRetrieved(ECLAVSField avsField, String fieldValue);
}
