/*
 * Holds the EMV applications offered for selection, copying the given ones into its own list at
 * construction.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLEmvApplication;

import java.util.ArrayList;
import java.util.List;

public class IngenicoEmvExtApplicationSelectionRequest {
    private final List<ECLEmvApplication> applicationList = new ArrayList<>();

    public IngenicoEmvExtApplicationSelectionRequest(List<ECLEmvApplication> eclEmvApps) {
        // A null list throws NullPointerException here.
        this.applicationList.addAll(eclEmvApps);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<ECLEmvApplication> getApplicationList() {
        return this.applicationList;
    }
}
