/*
 * Stand-in for the vendor RBA SDK's EventHandlerInterface (the real one ships with the native RBA
 * SDK and is not available here): the callback for messages the terminal sends on its own.
 */
package com.alnolix.rba_sdk;

public interface EventHandlerInterface {
    void PinPadMessageCallBack(MESSAGE_ID msgId);
}
