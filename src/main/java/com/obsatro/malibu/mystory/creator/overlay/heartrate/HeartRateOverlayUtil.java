/*
 * Reads a byte as an unsigned value from 0 to 255, so -1 becomes 255.
 */
package com.obsatro.malibu.mystory.creator.overlay.heartrate;

public class HeartRateOverlayUtil {

    public static int convertByteToInt(byte value) {
        return value & 0x0000_00ff;
    }
}
