/*
 * Converts signature capture response status codes to constants. It uses a static map filled once
 * from every constant's code.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoSignatureCaptureResponseStatus {

  //@formatter:off
    UNKNOWN             ("-1"),
    KEY_PRESSED_ENTER   ("0"),
    KEY_PRESSED_CANCEL  ("1"),
    KEY_PRESSED_BUTTON  ("2"),
    INVALID_PROMPT      ("6"),  // Invalid prompt.
    ERROR_STATE_SAVE    ("9");
    
  //@formatter:on
  
    
    
    private String code;
  	
    IngenicoSignatureCaptureResponseStatus(String id) {
  		this.code = id;
  	}
   
    private static final Map<String, IngenicoSignatureCaptureResponseStatus> byCode = new HashMap<>();
    static {
        for (IngenicoSignatureCaptureResponseStatus status : EnumSet.allOf(IngenicoSignatureCaptureResponseStatus.class)) {
            byCode.put(status.getId(), status);
        }
    }
    
    public String getId() {
      return this.code;
    }
  	
    /**
     * An id absent from the map, or null, gives UNKNOWN. UNKNOWN itself is registered under "-1",
     * so that code gives the same result, and a returned UNKNOWN does not show which case
     * occurred.
     */
    public static IngenicoSignatureCaptureResponseStatus getStatusById(String id) {
        if (byCode.containsKey(id)) {
            return byCode.get(id);
        }
        return UNKNOWN;
    }
    
}
