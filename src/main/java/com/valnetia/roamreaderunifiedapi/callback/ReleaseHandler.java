/*
 * Single-method callback, done, called once a release has finished.
 */
package com.valnetia.roamreaderunifiedapi.callback;

public interface ReleaseHandler {
    void done();
}
