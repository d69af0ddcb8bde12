/*
 * Describes a gratuity quick value prompt: the base amount, whether custom entry is allowed, and
 * an ordered list of quick values that grows through the add methods.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.ingenico.gratuity.GratuityQuickValue;

import java.util.ArrayList;
import java.util.List;

public class IngenicoGratuityQuickValueSelectionRequest {
    /**
     * Keeps insertion order and allows duplicates. The getter returns this list itself, so callers
     * can change it directly.
     */
    private final List<GratuityQuickValue> quickValueSelections = new ArrayList<GratuityQuickValue>();
    private final ECLMoney baseAmount;
    private final boolean customEntryAllowed;

    public IngenicoGratuityQuickValueSelectionRequest(ECLMoney baseAmount, boolean isCustomEntryAllowed) {
        this.baseAmount = baseAmount;
        this.customEntryAllowed = isCustomEntryAllowed;
    }

    public ECLMoney getBaseAmount() {
        return this.baseAmount;
    }

    public void addQuickValueSelection(GratuityQuickValue quickValue) {
        this.quickValueSelections.add(quickValue);
    }

    public void addQuickValueSelections(List<GratuityQuickValue> quickValues) {
        // A null list throws NullPointerException.
        this.quickValueSelections.addAll(quickValues);
    }

    public List<GratuityQuickValue> getQuickValueSelections() {
        return this.quickValueSelections;
    }

    public boolean isCustomEntryAllowed() {
        return this.customEntryAllowed;
    }
}
