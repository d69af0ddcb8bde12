/*
 * Maps the string codes of a PIN session key load response to three constants. A static map is
 * built once from all constants for reverse lookup.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoPinSessionKeyLoadResponseStatus {

  //@formatter:off
    UNKNOWN             ("-1"),
    SUCCESS             ("0"),
    FAILURE             ("1");
   
  //@formatter:on
  
    
    
    private String code;
  	
    IngenicoPinSessionKeyLoadResponseStatus(String id) {
  		this.code = id;
  	}
   
    private static final Map<String, IngenicoPinSessionKeyLoadResponseStatus> byCode = new HashMap<>();
    static {
        for (IngenicoPinSessionKeyLoadResponseStatus status : EnumSet.allOf(IngenicoPinSessionKeyLoadResponseStatus.class)) {
            byCode.put(status.getId(), status);
        }
    }
    
    public String getId() {
      return this.code;
    }
  	
    /**
     * Any id not in the map, including null, yields UNKNOWN. The id "-1" also yields UNKNOWN, so
     * callers cannot tell a reported -1 from an unrecognised code.
     */
    public static IngenicoPinSessionKeyLoadResponseStatus getStatusById(String id) {
        if (byCode.containsKey(id)) {
            return byCode.get(id);
        }
        return UNKNOWN;
    }
    
}
