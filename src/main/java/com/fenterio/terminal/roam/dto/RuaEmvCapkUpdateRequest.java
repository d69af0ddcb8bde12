package com.fenterio.terminal.roam.dto;

import com.fenterio.terminal.roam.RuaCapkData;

import java.util.ArrayList;
import java.util.List;

/**
 * The EMV public keys to load into the reader, replacing those it holds, and their date.
 */
public class RuaEmvCapkUpdateRequest {

    private String emvCapkDate;
    private List<RuaCapkData> keys = new ArrayList<RuaCapkData>();

    public String getEmvCapkDate() {
        return emvCapkDate;
    }

    public void setEmvCapkDate(String emvCapkDate) {
        this.emvCapkDate = emvCapkDate;
    }

    public List<RuaCapkData> getKeys() {
        return keys;
    }

    public void setKeys(List<RuaCapkData> keys) {
        this.keys = keys == null ? new ArrayList<RuaCapkData>() : keys;
    }
}
