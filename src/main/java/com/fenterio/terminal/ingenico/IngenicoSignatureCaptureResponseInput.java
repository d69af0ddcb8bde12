/*
 * Maps the input code reported by signature capture, an acceptance or a key press, to a constant.
 * It uses a static map of all constants.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoSignatureCaptureResponseInput {

  //@formatter:off
    SIGNATURE_ACCEPTED                          ("2"),
    /**
     * Matching is on the exact string, so "8" will not find KEY_CLEAR; the leading zero is
     * required.
     */
    KEY_CLEAR                                     ("08"),

    KEY_YES                                       ("89"),
    KEY_NO                                        ("78"); //read as 4E in utf16
    
  //@formatter:on
  
    
    private String code;
  	
    IngenicoSignatureCaptureResponseInput(String id) {
  		this.code = id;
  	}
   
    private static final Map<String, IngenicoSignatureCaptureResponseInput> byCode = new HashMap<>();
    static {
        for (IngenicoSignatureCaptureResponseInput input : EnumSet.allOf(IngenicoSignatureCaptureResponseInput.class)) {
            byCode.put(input.getId(), input);
        }
    }
    
    public String getId() {
      return this.code;
    }
  	
    /**
     * Returns null, not a default constant, for any id with no match.
     */
    public static IngenicoSignatureCaptureResponseInput getInputById(String id) {
      return byCode.get(id);
    }
    
}
