/*
 * Wraps a card-status reply and turns its card-status parameter into an IngenicoCardStatus when
 * the response is built; handle() passes it to the handler's card-status callback, then calls
 * dispatch().
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.terminal.ingenico.dto.ResponseBase;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

public class CardStatusResponse extends ResponseBase
{
    private final IngenicoCardStatus cardStatus;

    public CardStatusResponse(MESSAGE_ID message)
    {
        super(message);
        IngenicoParameterReader parameterHelper = new IngenicoParameterReader();
        // The status is read once, in the constructor, from the parameters of the current message,
        // so it must be built while that message is current.
        cardStatus = IngenicoCardStatus.getStatusById(parameterHelper.getParameter(PARAMETER_ID.P09_RES_CARD_STATUS));
    }

    public IngenicoCardStatus getCardStatus()
    {
        return cardStatus;
    }

    @Override
    public void handle(ResponseHandler handler)
    {
        handler.handleCardStatus(this);
        dispatch();
    }
}
