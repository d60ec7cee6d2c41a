package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * Stands in for the ROAMreader unified API's ProgressHandler: progress messages of any command.
 */
public interface ProgressHandler {
    void onProgress(ProgressMessage progress, String message);
}
