/*
 * Checks under Robolectric that TemLibrary.init writes the given contract number into its config
 * file in the app's files directory. The test reads that file straight back as JSON.
 */
package com.alnolix.tem.library.android;

import static org.junit.Assert.assertEquals;

import com.alnolix.tem.library.android.Config.ConfigParameters;
import com.alnolix.tem.library.android.Config.Ntpt3Config;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemLibraryTest {

    @Test
    public void initWithParametersWritesTheContractNumber() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigParameters parameters = new ConfigParameters();
        parameters.setContractNumber("C-1234");

        // The file is read right after this call, so the test depends on init having written it
        // before returning.
        TemLibrary.init(context, null, "TID1", parameters);

        // The path is built by plain string joining, so the config path and file name constants
        // must carry their own separators.
        File file = new File(context.getFilesDir().getAbsolutePath() + Ntpt3Config.CFG_FILE_PATH + Ntpt3Config.CFG_FILE_NAME);
        JSONObject written = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("C-1234", written.getString(Ntpt3Config.CFG_CONTRACT_NUMBER));
    }
}
