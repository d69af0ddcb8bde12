package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLEmvApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The EMV applications on the card, in the card's order, when the tender needs one of them to be
 * chosen.
 */
public class ECLEmvApplicationSelectionRequirement {
    private final List<ECLEmvApplication> applications;

    public ECLEmvApplicationSelectionRequirement(List<ECLEmvApplication> applications) {
        this.applications = (applications != null) ? new ArrayList<>(applications) : null;
    }
}
