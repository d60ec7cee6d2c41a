package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Stands in for the ROAMreader unified API's ReleaseHandler: told when a reader is released.
 */
public interface ReleaseHandler {
    void done();
}
