/*
 * Five value-added-services modes, from VASOnly to Single.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum VasMode {
    VASOnly, DualMode, PayOnly, SignUp, Single
}
