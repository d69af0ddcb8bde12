package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the device's PIN entry status code to a constant. Codes are compared as exact strings, so
 * "00" or " 0" do not match "0".
 */
public enum IngenicoPinEntryResponseStatus {

  //@formatter:off
    UNKNOWN             ("-1"),
    PIN_ENTERED         ("0"),  // Pin was entered and request was accepted.
    CANCELLED_ON_DEVICE ("1"),  // Pin entry canceled on device.
    PIN_TOO_SHORT       ("2"), // Number of digit is less than minimum.
    INVALID_KEY_INDEX   ("3"), // Invalid encipher key byte.
    PIN_KEY_PRESSED     ("4"),
    INVALID_PROMPT      ("6"),  // Invalid prompt.
    ACCOUNT_NUMBER_MISMATCH ("7"),
    REQUEST_DECLINED    ("9");
  
  
  //@formatter:on
  
    
    
    private String code;
  	
    IngenicoPinEntryResponseStatus(String id) {
  		this.code = id;
  	}
   
    private static final Map<String, IngenicoPinEntryResponseStatus> byCode = new HashMap<>();
    static {
        for (IngenicoPinEntryResponseStatus status : EnumSet.allOf(IngenicoPinEntryResponseStatus.class)) {
            byCode.put(status.getId(), status);
        }
    }
    
    public String getId() {
      return this.code;
    }
  	
    /**
     * Unmapped ids, including null and the unused "5" and "8", return UNKNOWN rather than null.
     */
    public static IngenicoPinEntryResponseStatus getStatusById(String id) {
        if (byCode.containsKey(id)) {
            return byCode.get(id);
        }
        return UNKNOWN;
    }
    
}
