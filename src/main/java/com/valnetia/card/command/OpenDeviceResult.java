/*
 * Outcomes of opening the reader device, each with a numeric code. ReaderCommand sends its command
 * only on OPEN_DEVICE_SUCCESS.
 */
package com.valnetia.card.command;

public enum OpenDeviceResult {
    OPEN_DEVICE_AUDIO_RECORDFAILED( 2), OPEN_DEVICE_AUDIO_TRACK_FAILED(1), OPEN_DEVICE_FAILED(-1), OPEN_DEVICE_FAILED_2(-2), OPEN_DEVICE_FAILED_3(-3), OPEN_DEVICE_SHAKE_FAILED(3), OPEN_DEVICE_SUCCESS(0), UNKNOWN(99);
    public final int code;

     OpenDeviceResult(int code) {
        this.code = code;
    }
}
