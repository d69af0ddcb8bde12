package com.fenterio.commerce.sample;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.alnolix.pclservice.PclService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A paired PCL companion: the system starts and binds the PCL service the app asks for, the bridge opens and a card sale on the RBA terminal behind it is approved. */
@RunWith(RobolectricTestRunner.class)
public class RbaSaleOverPclTest {

    @After
    public void stop() {
        RbaReaderTestSupport.stop();
    }

    @Test
    public void saleOnTheTerminalFoundOverPclIsApproved() throws Exception {
        RbaReaderTestSupport.pair("02:52:42:00:00:02", "SIM-Link/2500");
        Application application = RuntimeEnvironment.getApplication();
        ServiceController<PclService> service = Robolectric.buildService(PclService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, PclService.class),
                service.create().get().onBind(null));
        RbaReaderTestSupport.runPclService(service);
        MainActivity activity = AppTestSupport.startWithReader(R.id.cbRbaUpp, R.id.cbBt, "", "");
        String outcome = AppTestSupport.cardSale(activity, "1000");
        assertTrue(outcome, outcome.contains("Transaction Result: APPROVED"));
    }
}
