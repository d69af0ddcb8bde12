/*
 * Translates the exit status code of a shown form into a constant. It uses a static map filled
 * once from all constants.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoShowFormExitStatus {

  //@formatter:off
    UNKNOWN             ("-1"),
    SUCCESS             ("0"),  
    INVALID_FORM        ("1"),  
    INVALID_PROMPT      ("6"),  
    TIME_OUT            ("8"),
    FORM_DECLINED       ("9");
    
  //@formatter:on
  
    
    
    private String code;
  	
  	
    IngenicoShowFormExitStatus(String id) {
  		this.code = id;
  	}
   
    private static final Map<String, IngenicoShowFormExitStatus> byCode = new HashMap<>();
    
    static {
        for (IngenicoShowFormExitStatus exitStatus : EnumSet.allOf(IngenicoShowFormExitStatus.class)) {
            byCode.put(exitStatus.getId(), exitStatus);
        }
    }
    
    public String getId() {
      return this.code;
    }
  	
    /**
     * Unlisted codes fall back to UNKNOWN, for example "7", which sits between INVALID_PROMPT and
     * TIME_OUT. Null does too, since no constant has a null code.
     */
    public static IngenicoShowFormExitStatus getExitStatusById(String id) {
        if (byCode.containsKey(id)) {
            return byCode.get(id);
        }
        return UNKNOWN;
    }
    
    
    
}
