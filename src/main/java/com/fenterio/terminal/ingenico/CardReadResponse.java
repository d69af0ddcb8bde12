/*
 * Turns a card-read reply into an exit status, a card source and a left-button flag, all decided
 * once in the constructor from the current message parameters. The constructor reads the exit
 * status first, because that status decides which further parameter is meaningful: the card source
 * for the listed read outcomes, or a key code when a button ended the read. Card data is built
 * later, on first request, from the stored card source and the wrapper passed in. handle() gives
 * the response to the card-read callback and then calls dispatch().
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.dto.ResponseBase;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.util.Arrays;

public class CardReadResponse extends ResponseBase
{
    /**
     * Exit statuses for which the reply carries a card source; any status outside this list,
     * BUTTON_PRESSED included, leaves the source UNKNOWN.
     */
    private static final IngenicoCardReadExitStatus[] successExitStatuses =
    {
        IngenicoCardReadExitStatus.SUCCESS,
        IngenicoCardReadExitStatus.BAD_READ,
        IngenicoCardReadExitStatus.CARD_FLOOR_LIMIT_EXCEEDED,
        IngenicoCardReadExitStatus.CARD_PROXIMITY_FLOOR_LIMIT_EXCEEDED,
        IngenicoCardReadExitStatus.ENCRYPTION_FAILED,
        IngenicoCardReadExitStatus.CARD_DECLINED,
        IngenicoCardReadExitStatus.AMOUNT_NOT_SET,
        IngenicoCardReadExitStatus.INTERFACE_SWITCH_REQUESTED
    };

    private boolean leftButtonPressed = false;
    private final IngenicoCardReadExitStatus exitStatus;
    private IngenicoCardSource cardSource;
    private IngenicoCardData cardData;

    public CardReadResponse(MESSAGE_ID message)
    {
        super(message);

        IngenicoParameterReader parameterHelper = new IngenicoParameterReader();
        // The exit type is read directly through RbaOperation, while the later parameters go
        // through the parameter reader.
        String exitStatusId = RbaOperation.getStringParam(PARAMETER_ID.P23_RES_EXIT_TYPE);
        exitStatus = IngenicoCardReadExitStatus.getExitStatusById(exitStatusId);

        // UNKNOWN is the default kept for every exit status that does not reach the card-source
        // read below.
        cardSource = IngenicoCardSource.UNKNOWN;
        if (Arrays.asList(successExitStatuses).contains(exitStatus))
        {
            String cardSourceString = parameterHelper.getParameter(PARAMETER_ID.P23_RES_CARD_SOURCE);
            cardSource = IngenicoCardSource.getCardSourceById(cardSourceString);
        }else if (exitStatus == IngenicoCardReadExitStatus.BUTTON_PRESSED)
        {
            // On a button exit the key code comes back in the track 1 parameter; only an exact "L"
            // sets the flag, and any other key leaves it false.
            String keyCode = parameterHelper.getParameter(PARAMETER_ID.P23_RES_TRACK1);
            if( "L".compareTo( keyCode ) == 0 )
            {
                leftButtonPressed = true;
            }
        }
    }

    public IngenicoCardReadExitStatus getExitStatus()
    {
        return exitStatus;
    }

    public boolean isLeftButtonPressed()
    {
        return leftButtonPressed;
    }

    /**
     * Builds the card data on the first call and caches it, so later calls return the same object
     * whatever wrapper they pass; synchronized so two threads cannot both build it.
     */
    public synchronized IngenicoCardData getCardData(IngenicoRbaWrapper theWrapper)
    {
        if (cardData == null)
        {
            IngenicoCardReadDataBuilder ingenicoCardDataFactory = new IngenicoCardReadDataBuilder();
            cardData = ingenicoCardDataFactory.buildCardData(theWrapper, cardSource);
        }
        return cardData;
    }

    public IngenicoCardSource getCardSource()
    {
        return cardSource;
    }

    @Override
    public void handle(ResponseHandler handler)
    {
        handler.handleCardRead(this);
        dispatch();
    }
}
