/*
 * Maps the ids "7" and "8" to encoding format constants through a map that is filled once from
 * every constant when the enum class initializes.
 */
package com.fenterio.terminal.ingenico.tms;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * File encoding formats, looked up by their id.
 */
public enum IngenicoFileEncodingFormat {
  BIT_7("7"),
  BIT_8("8");

  private static final Map<String, IngenicoFileEncodingFormat> ID_LOOKUP;

  private String id;

  static {
    ID_LOOKUP = new HashMap<>();

    for (IngenicoFileEncodingFormat encodingFormat : EnumSet.allOf(IngenicoFileEncodingFormat.class)) {
      ID_LOOKUP.put(encodingFormat.getId(), encodingFormat);
    }
  }

  IngenicoFileEncodingFormat(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  /**
   * Returns null for any id not in the map, such as "9" or null.
   */
  public static IngenicoFileEncodingFormat getEncodingFormatById(String id) {
    return ID_LOOKUP.get(id);
  }
}
