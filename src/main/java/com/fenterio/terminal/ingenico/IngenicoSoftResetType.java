/*
 * Lists soft reset types with codes "0" to "9", plus "-1" for UNKNOWN. Unlike the neighbouring
 * enums it has no lookup map, so only the constant-to-code direction through getId exists.
 */
package com.fenterio.terminal.ingenico;

public enum IngenicoSoftResetType {

  //@formatter:off
    UNKNOWN             ("-1"),
    HARD                ("0"),
    SIGNATURE_CANCEL    ("1"),
    PIN_CANCEL          ("2"),
    AMOUNT_RESET        ("3"),
    SIGNATURE_RESET     ("4"),
    ACTION_CONTINUE     ("5"),
    ACTION_STOP         ("6"),
    PIN_RESET           ("7"),
    LINE_ITEMS_RESET    ("8"),
    CLEAR_DATA           ("9");
    
  //@formatter:on
  
    
    
    private final String code;
  	
    IngenicoSoftResetType(String id) {
  		this.code = id;
  	}
    
    public String getId() {
      return this.code;
    }
  	
    
    
}
