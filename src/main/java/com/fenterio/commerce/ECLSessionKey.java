/*
 * Pairs a session key's type with its value, held as ECCSensitiveData. Both references are final
 * and set once in the constructor.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLSessionKeyType;

public class ECLSessionKey {

  private final ECLSessionKeyType sessionKeyType;
  private final ECCSensitiveData sessionKey;

  public ECLSessionKey(ECLSessionKeyType sessionKeyType, ECCSensitiveData sessionKey) {
    this.sessionKeyType = sessionKeyType;
    this.sessionKey = sessionKey;
  }

  public ECLSessionKeyType getSessionKeyType() {
    return sessionKeyType;
  }

  public ECCSensitiveData getSessionKey() {
    return sessionKey;
  }

}
