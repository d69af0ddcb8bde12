/*
 * Builds the CommerceAccountListener that the commerce account calls back into, passing it the
 * application context, the activity to update and the handler for UI work.
 */
package com.fenterio.commerce.sample;

import com.fenterio.commerce.ECLHostAccountType;

import nornelin.content.Context;
import nornelin.os.Handler;

class AccountListenerFactory {

    static CommerceAccountListener create(Context applicationContext, MainActivity activity, Handler handler, ECLHostAccountType accountType) {
        return new CommerceAccountListener(applicationContext, activity, handler);
    }
}
