// Stand-in for the audio key library's JNI (libAudioKeyApi): a key in slot 0 with a serial number
// made once per process.
package com.ft.key.audio;

import drarivia.key.audio.sdk.AudioKeyExcep;

import java.security.SecureRandom;

public class KeyDeviceWrapper {
    // serial number held by the stand-in key
    public static final byte[] SERIAL = new byte[8];
    private static boolean initialized;

    static {
        new SecureRandom().nextBytes(SERIAL);
    }

    public static int Initialize() {
        initialized = true;
        return 0;
    }

    // the stand-in key needs no module power-up, shutdown or line reset
    public static int ModuelStart() {
        return 0;
    }

    public static int ModuelFinish() {
        return 0;
    }

    public static int Reset() {
        return 0;
    }

    public static int GetDeviceSerial(int slot, byte[] serial, int[] len, int timeout) {
        if (!initialized) {
            return AudioKeyExcep.ERR_NOT_INITIALIZED;
        }
        if (slot != 0) {
            return AudioKeyExcep.ERR_SLOT;
        }
        if (serial == null || serial.length < SERIAL.length || len == null || len.length < 1) {
            return AudioKeyExcep.ERR_BUFFER;
        }
        System.arraycopy(SERIAL, 0, serial, 0, SERIAL.length);
        len[0] = SERIAL.length;
        return 0;
    }
}
