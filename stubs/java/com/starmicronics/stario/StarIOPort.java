// Stand-in for the StarIO printer port library (no StarIO artifact is served by a Maven registry).
// It knows one printer, a file: every byte written to the port is appended to the file named by the
// system property "stario.printer.file" (default: stario-printer.out in java.io.tmpdir), where a
// person can read it. The printer is offline when that file cannot be written. Only the members the
// SDK calls are here.
package com.starmicronics.stario;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StarIOPort {

    public static final String OUTPUT_FILE_PROPERTY = "stario.printer.file";
    private static final String DEFAULT_FILE_NAME = "stario-printer.out";
    private static final String VERSION = "stand-in 1.0";
    private static final String MODEL_NAME = "FilePrinter";
    private static final String MAC_ADDRESS = "00:00:00:00:00:00";
    private static final String PORT_NAME = "BT:" + MAC_ADDRESS;

    private final File outputFile;
    private final String portSettings;
    private OutputStream blockStream;

    private StarIOPort(File outputFile, String portSettings) {
        this.outputFile = outputFile;
        this.portSettings = portSettings;
    }

    static File outputFile() {
        String path = System.getProperty(OUTPUT_FILE_PROPERTY);
        if (path == null || path.trim().isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), DEFAULT_FILE_NAME);
        }
        return new File(path);
    }

    /**
     * The one printer, whatever the target prefix asked for.
     */
    public static List<PortInfo> searchPrinter(String target) throws StarIOPortException {
        return Collections.singletonList(new PortInfo(PORT_NAME, MAC_ADDRESS, MODEL_NAME));
    }

    /**
     * Opens the printer by its port name or its MAC address.
     */
    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException {
        if (portName == null || !(PORT_NAME.equalsIgnoreCase(portName) || MAC_ADDRESS.equalsIgnoreCase(portName))) {
            throw new StarIOPortException("No printer at port " + portName);
        }
        return new StarIOPort(outputFile(), portSettings);
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        if (port != null) {
            port.closeBlock();
        }
    }

    public static String getStarIOVersion() {
        return VERSION;
    }

    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        StarPrinterStatus status = new StarPrinterStatus();
        status.offline = !isWritable();
        return status;
    }

    public Map<String, String> getFirmwareInformation() throws StarIOPortException {
        Map<String, String> information = new HashMap<>();
        information.put("ModelName", MODEL_NAME);
        information.put("FirmwareVersion", VERSION);
        return information;
    }

    /**
     * Starts a block of writes; the status tells whether the printer can take it.
     */
    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        StarPrinterStatus status = retreiveStatus();
        if (!status.offline) {
            try {
                this.blockStream = new FileOutputStream(this.outputFile, true);
            } catch (IOException e) {
                status.offline = true;
            }
        }
        return status;
    }

    public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
        try {
            if (this.blockStream != null) {
                this.blockStream.write(data, offset, size);
            } else {
                try (OutputStream out = new FileOutputStream(this.outputFile, true)) {
                    out.write(data, offset, size);
                }
            }
        } catch (IOException e) {
            throw new StarIOPortException("Write to " + this.outputFile + " failed: " + e.getMessage());
        }
    }

    /**
     * Ends the block: everything written reaches the file before the status is returned.
     */
    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        closeBlock();
        return retreiveStatus();
    }

    private void closeBlock() throws StarIOPortException {
        if (this.blockStream != null) {
            try {
                this.blockStream.close();
            } catch (IOException e) {
                throw new StarIOPortException("Close of " + this.outputFile + " failed: " + e.getMessage());
            } finally {
                this.blockStream = null;
            }
        }
    }

    private boolean isWritable() {
        if (this.outputFile.exists()) {
            return this.outputFile.isFile() && this.outputFile.canWrite();
        }
        File parent = this.outputFile.getAbsoluteFile().getParentFile();
        return parent != null && parent.isDirectory() && parent.canWrite();
    }

    @Override
    public String toString() {
        return PORT_NAME + " -> " + this.outputFile + " (" + this.portSettings + ")";
    }
}
