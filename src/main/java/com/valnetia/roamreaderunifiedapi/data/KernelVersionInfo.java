package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KernelVersionInfo holds information about the kernel version of the device
 */
public final class KernelVersionInfo implements Serializable {
    /**The Index of the kernel*/
    private int kernelIndex;
    /**The Name of the kernel*/
    private String kernelName;
    /**The Version of the kernel*/
    private String kernelVersion;

    /**
     * Constructor
     *
     * @param kernelIndex   Index of the kernel
     * @param kernelName    Name of the kernel
     * @param kernelVersion Version of the kernel
     */
    private KernelVersionInfo(int kernelIndex, String kernelName, String kernelVersion) {
        // Instances come only from newInstance, and no method reassigns the fields after
        // construction.
        this.kernelIndex = kernelIndex;
        this.kernelName = kernelName;
        this.kernelVersion = kernelVersion;
    }

    /**
     * Return a new instance of the KernelVersionInfo
     *
     * @param kernelIndex   Index of the kernel
     * @param kernelName    Name of the kernel
     * @param kernelVersion Version of the kernel
     * @return New {@link KernelVersionInfo} instance
     */
    public static KernelVersionInfo newInstance(int kernelIndex, String kernelName, String kernelVersion) {
        return new KernelVersionInfo(kernelIndex, kernelName, kernelVersion);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        KernelVersionInfo info = (KernelVersionInfo) o;

        // Compares index, name and version, the same fields hashCode uses.
        if (getKernelIndex() != info.getKernelIndex()) { return false; }
        if (getKernelName() != null ? !getKernelName().equals(info.getKernelName()) : info.getKernelName() != null) { return false; }
        return getKernelVersion() != null ? getKernelVersion().equals(info.getKernelVersion()) : info.getKernelVersion() == null;
    }

    public int getKernelIndex() {
        return kernelIndex;
    }

    public String getKernelName() {
        return kernelName;
    }

    public String getKernelVersion() {
        return kernelVersion;
    }

    @Override
    public int hashCode() {
        // Seeded with 31 plus the index. A null name or version contributes 0.
        int result = 31 + getKernelIndex();
        result = 31 * result + (getKernelName() != null ? getKernelName().hashCode() : 0);
        result = 31 * result + (getKernelVersion() != null ? getKernelVersion().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // org.json removes a key whose value is null, so a null name or version leaves its key
            // out of the output.
            json.put("kernel_index", getKernelIndex());
            json.put("kernel_name", getKernelName());
            json.put("kernel_version", getKernelVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
