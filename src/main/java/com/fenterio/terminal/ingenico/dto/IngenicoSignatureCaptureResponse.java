/*
 * Immutable result of a signature capture, pairing the data format with the signature data string;
 * the constructor sets both once and they are only read afterwards.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.terminal.ingenico.IngenicoSignatureCaptureDataFormat;

public class IngenicoSignatureCaptureResponse {
    private final IngenicoSignatureCaptureDataFormat dataFormat;
    private final String signatureData;

    public IngenicoSignatureCaptureResponse(IngenicoSignatureCaptureDataFormat dataFormat, String signatureData) {
        this.dataFormat = dataFormat;
        this.signatureData = signatureData;
    }

    public IngenicoSignatureCaptureDataFormat getDataFormat() {
        return dataFormat;
    }

    public String getSignatureData() {
        return signatureData;
    }
}
