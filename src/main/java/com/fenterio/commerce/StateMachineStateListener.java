package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives how a card reader operation requested through a CardReaderState2 goes: started,
 * completed, already done, already running, failed, and the progress in between.
 */
abstract class StateMachineStateListener {

    public abstract void started();

    public abstract void completed();

    public abstract void alreadyThere();

    public abstract void inProgress();

    public abstract void failed(ECCError error);

    public abstract void progress(ECLTransactionProgress progress);
}
