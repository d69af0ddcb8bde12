/*
 * Runs Converge account jobs against a gateway started fresh before each test and stopped after.
 * The tests cover account creation with information retrieval, validation with a wrong and then a
 * right PIN, and validation triggered by a property change. The listener held by the gateway
 * support object supplies the credentials and records what the jobs report.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLCurrencyCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account jobs against the gateway stand-in: creation with information retrieval, validation. */
@RunWith(RobolectricTestRunner.class)
public class ConvergeAccountJobTest {

    private GatewayJobSupport gateway;

    @Before
    public void setUp() throws Exception {
        gateway = GatewayJobSupport.start();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void createdAccountRetrievesItsInformation() {
        // This test starts no job of its own. It checks what the account set up by
        // GatewayJobSupport.start left in the listener, expecting USD.
        assertNull(gateway.listener.retrievalError);
        assertEquals(ECLCurrencyCode.USD, gateway.listener.information.getCurrencyCode());
        assertEquals(ECLCurrencyCode.USD, gateway.listener.currency);
    }

    @Test
    public void changedCredentialsAreValidatedAndWrongOnesRefused() {
        // The PIN is changed on the listener before validate, so the changed credential is what
        // gets checked. The wrong one must come back as an invalid-credentials error.
        gateway.listener.pin = "WRONG1";
        ECCError refused = gateway.validate();
        assertNotNull(refused);
        assertEquals(ECLCommerceError.Codes.ECLTransactionInvalidCredentials, ((ECLCommerceError) refused).getCode());

        // Restoring the right PIN makes the same validation succeed, which validate reports as a
        // null error.
        gateway.listener.pin = "PIN123";
        assertNull(gateway.validate());
    }

    @Test
    public void anAccountBuiltWithoutTransactionsValidatesChangedProperties() {
        // The false argument builds the account without transactions, the case this test covers.
        ConvergeAccount account = new ConvergeAccount(gateway.listener, GatewayJobSupport.dispatcher(), false);
        // A one-element array gives the anonymous listener a flag it can set and the await
        // condition can read.
        final boolean[] validated = {false};
        account.propertiesDidChange(new ECLAccountValidationListener() {
            public void accountDidValidate(ECLAccountInterface validatedAccount) {
                validated[0] = true;
            }

            public void accountDidFailToValidate(ECLAccountInterface failedAccount, ECCError error) {
            }
        });
        // Validation finishes off the test thread, so the test polls until the flag is set.
        GatewayJobSupport.await(() -> validated[0], "account validation");
    }
}
