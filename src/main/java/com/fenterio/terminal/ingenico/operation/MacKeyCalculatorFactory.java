/*
 * Chooses the MAC calculator from the configured terminal PIN encryption method. MasterSession
 * gets the master/session calculator, and any other method gets the DUKPT one. A new calculator is
 * built on each call.
 */
package com.fenterio.terminal.ingenico.operation;

import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.PinEncryptionMethod;

class MacKeyCalculatorFactory {
    static final MacKeyCalculatorFactory INSTANCE = new MacKeyCalculatorFactory();

    private MacKeyCalculatorFactory() {

    }

    MacValueCalculator createCalculator() {
        return IngenicoConfigurationHelper.getInstance().getTerminalPinEncryptionMethod() == PinEncryptionMethod.MasterSession ?
                new MasterSessionMacKeyCalculator() : new DukptMacKeyCalculator();
    }
}
