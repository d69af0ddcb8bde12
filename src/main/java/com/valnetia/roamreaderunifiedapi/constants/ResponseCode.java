/*
 * Three command outcomes: success, error, or suspended.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ResponseCode {
    Success, Error, Suspended
}
