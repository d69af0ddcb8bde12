/*
 * Pairs the two signature capture data format codes with constants and looks them up through a
 * static map built from every constant.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoSignatureCaptureDataFormat {

  //@formatter:off
    BYTE_3_ASCII        ("9"),
    LEGACY_BASE_64      ("11");

  //@formatter:on
    
    private String code;
  	
    IngenicoSignatureCaptureDataFormat(String id) {
  		this.code = id;
  	}
   
    private static final Map<String, IngenicoSignatureCaptureDataFormat> byCode = new HashMap<>();
    static {
        for (IngenicoSignatureCaptureDataFormat format : EnumSet.allOf(IngenicoSignatureCaptureDataFormat.class)) {
            byCode.put(format.getId(), format);
        }
    }
    
    public String getId() {
      return this.code;
    }
  	
    /**
     * There is no fallback constant: an unmatched id such as "10", or null, returns null, so
     * callers must check the result before use.
     */
    public static IngenicoSignatureCaptureDataFormat getDataFormatTypeById(String id) {
      return byCode.get(id);
    }
    
}
