/*
 * Checks that the audio key API refuses to read a serial number until init has succeeded, even
 * with no native library present. A second test checks that starting and finishing the token
 * module applies a config string stored in shared preferences to the static playback settings.
 */
package com.ft.key.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import cfca.mobile.keydevice.AudioToken;

import drarivia.key.audio.sdk.comm.AudioComm;
import drarivia.key.audio.sdk.comm.AudioPlayerStatic;
import drarivia.key.audio.sdk.config.AudioKeyConfig;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioKeyApiTest {

    @Test
    public void readsDeviceSerialOnlyAfterInit() throws Exception {
        AudioKeyApi api = new AudioKeyApi(RuntimeEnvironment.getApplication());
        // The native library file is absent here: loading it fails without an error thrown.
        api.loadLib();
        // isLibLoaded is static, so its value is shared by every AudioKeyApi in the process.
        assertFalse(AudioKeyApi.isLibLoaded);
        try {
            api.getSerialNo(0, 5000);
            fail("serial read before init");
        } catch (RuntimeException expected) {
        }
        assertEquals(0, api.init());
        // The expected value is KeyDeviceWrapper.SERIAL as unsigned hex, zero-padded to 16
        // upper-case digits. The signum of 1 keeps a first byte of 0x80 or above from making the
        // number negative.
        assertEquals(String.format("%016X", new BigInteger(1, KeyDeviceWrapper.SERIAL)), api.getSerialNo(0, 5000));
        api.release();
    }

    @Test
    public void moduleStartAppliesStoredConfig() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Reset so that the string stored below, not properties left by an earlier test, decides
        // the outcome.
        AudioKeyConfig.mProperties = null;
        ctx.getSharedPreferences("FTAudioKey.config", Context.MODE_PRIVATE).edit()
                .putString("FTAudioKey.config", "conf1=3\nconf2=2\nconf3=2\n").commit();
        AudioToken.initAudioToken(ctx);
        AudioToken.moduelFinish();
        // The stored pairs conf1=3, conf2=2 and conf3=2 are expected to give player type 3, a rate
        // of 22050 and the append flag.
        assertEquals(3, AudioComm.PLAYER_TYPE);
        assertEquals(22050, AudioPlayerStatic.RATE);
        assertEquals(true, AudioComm.PLAY_DATA_APPEND_0);
    }
}
