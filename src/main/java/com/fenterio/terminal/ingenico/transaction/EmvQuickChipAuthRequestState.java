/*
 * Builds the QuickChip form of the EMV authorization request from the TLV data fixed at
 * construction, using the request factory and transaction type inherited from EmvAuthRequestState.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLEmvEntryType;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.util.IngenicoTlvData;

public class EmvQuickChipAuthRequestState extends EmvAuthRequestState
{
  private final IngenicoTlvData tlvData;

  public EmvQuickChipAuthRequestState(final IngenicoTlvData anEmvAuthConfirmationTlvData)
  {
    this.tlvData = anEmvAuthConfirmationTlvData;
  }

  @Override
  public TransactionStateType getStateType()
  {
    return TransactionStateType.EMV_TXN_AUTH_REQUEST_QUICKCHIP;
  }

  @Override
  protected IngenicoEmvAuthorizationRequest buildAuthRequest()
  {
    IngenicoEmvAuthorizationRequest emvAuthorizationRequest = requestFactory.buildEmvAuthorizationRequest(tlvData,
        getTransactionType());
    // Set after building, so the request goes out marked QUICKCHIP regardless of what the factory
    // filled in.
    emvAuthorizationRequest.setEmvEntryType(ECLEmvEntryType.QUICKCHIP);
    return emvAuthorizationRequest;
  }
}
