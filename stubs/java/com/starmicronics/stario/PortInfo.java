// Stand-in for the StarIO printer library's search result (no StarIO artifact is served by a Maven
// registry). Only the getters the SDK calls.
package com.starmicronics.stario;

public class PortInfo {

    private final String portName;
    private final String macAddress;
    private final String modelName;

    PortInfo(String portName, String macAddress, String modelName) {
        this.portName = portName;
        this.macAddress = macAddress;
        this.modelName = modelName;
    }

    public String getPortName() {
        return portName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModelName() {
        return modelName;
    }
}
