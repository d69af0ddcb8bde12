/*
 * Saves a ConfigParameters instance as one JSON object in <filesDir>/temconfig/ntpt3.json, and
 * reports whether that file exists yet. The constants give the folder, the file name and the JSON
 * key for each parameter. A caller checks isNtpt3Configured and, when it returns false, calls
 * saveNtpt3Config. The save creates the folder if needed and overwrites the file with the current
 * parameter values. Both methods catch Exception and only print its stack trace, so no failure
 * reaches the caller.
 */
package com.alnolix.tem.library.android.Config;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class Ntpt3Config {

    /**
     * Appended straight to getFilesDir(); the leading and trailing slashes are what make plain
     * string concatenation produce valid paths.
     */
    public static final String CFG_FILE_PATH = "/temconfig/";
    public static final String CFG_FILE_NAME = "ntpt3.json";
    /**
     * The JSON keys do not always match the getter names, for example "authorizedActivities" for
     * getAuthorisedActivities and "SSL" for getSSLMode, so code that reads the file must use these
     * constants.
     */
    public static final String CFG_APPL_ID = "applicationId";
    public static final String CFG_APPL_VERSION = "applicationVersion";
    public static final String CFG_IP_SERVER = "ip";
    public static final String CFG_PORT_SERVER = "port";
    public static final String CFG_CALLING_METHOD = "callingMethod";
    public static final String CFG_AUTHORIZED_ACTIVITIES = "authorizedActivities";
    public static final String CFG_OFFLINE_INSTALL_MODE = "offlineInstallMode";
    public static final String CFG_CONTRACT_NUMBER = "contractNumber";
    public static final String CFG_SSL_MODE = "SSL";
    public static final String CFG_CERT_CLIENT = "certClient";
    public static final String CFG_KEY_CLIENT = "keyClient";
    public static final String CFG_CERT_SERV = "certServ";

    private Context context;
    /**
     * Source of every value written by saveNtpt3Config. The two-argument constructor keeps the
     * caller's instance by reference, so setter calls made on it later show up in the next save.
     */
    private ConfigParameters configParameters;

    public Ntpt3Config (Context context) {
        this.context = context;
        this.configParameters = new ConfigParameters();
    }

    public Ntpt3Config (Context context, ConfigParameters config) {
        this.context = context;
        this.configParameters = config;
    }

    /**
     * Checks only that the file exists; its content is neither read nor validated.
     */
    public boolean isNtpt3Configured () {
        // Starts as true and is cleared only when the file is found missing, so if building the
        // path throws, the exception is printed and true is returned.
        boolean returnValue = true;
        File configFileObj;
        try {
            configFileObj = new File (this.context.getFilesDir().getAbsolutePath() + CFG_FILE_PATH + CFG_FILE_NAME);

            if (!configFileObj.exists())
                returnValue = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public void saveNtpt3Config () {
        //prepare the folder
        try {
            File configPathObj = new File (this.context.getFilesDir().getAbsolutePath() + CFG_FILE_PATH);
            // mkdirs also creates missing parents, and its result is ignored. If the folder cannot
            // be made, createNewFile or the stream below throws, and the catch handles it.
            if (!(configPathObj.exists() && configPathObj.isDirectory())) {
                configPathObj.mkdirs();
            }

            //create the config file
            File configFile = new File(configPathObj.getAbsolutePath(), CFG_FILE_NAME);
            // Returns false and leaves the file unchanged when it already exists; the stream below
            // opens it either way.
            configFile.createNewFile();
            //write the new configuration, replacing any previous content
            FileOutputStream fOut = new FileOutputStream(configFile, false);
            JSONObject jsonObject = new JSONObject();

            // Ints go in as JSON numbers and strings as JSON strings, so the default port is
            // written as "port":21900.
            jsonObject.put(CFG_APPL_ID, this.configParameters.getApplicationId());
            jsonObject.put(CFG_APPL_VERSION, this.configParameters.getApplicationVersion());
            jsonObject.put(CFG_IP_SERVER, this.configParameters.getIpServer());
            jsonObject.put(CFG_PORT_SERVER, this.configParameters.getPortServer());
            jsonObject.put(CFG_CALLING_METHOD, this.configParameters.getCallingMethod());
            jsonObject.put(CFG_AUTHORIZED_ACTIVITIES, this.configParameters.getAuthorisedActivities());
            jsonObject.put(CFG_OFFLINE_INSTALL_MODE, this.configParameters.getOfflineInstallMode());
            jsonObject.put(CFG_CONTRACT_NUMBER, this.configParameters.getContractNumber());
            jsonObject.put(CFG_SSL_MODE, this.configParameters.getSSLMode());
            jsonObject.put(CFG_CERT_CLIENT, this.configParameters.getCertClientPath());
            jsonObject.put(CFG_KEY_CLIENT, this.configParameters.getKeyClientPath());
            jsonObject.put(CFG_CERT_SERV, this.configParameters.getCertServerPath());

            // toString gives compact JSON on one line, and getBytes encodes it in the platform
            // default charset, which is UTF-8 on Android.
            byte[] data = jsonObject.toString().getBytes();
            fOut.write(data);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
