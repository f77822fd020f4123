// Stand-in for the audio key SDK's error type: a device call failed with return value rv.
package drarivia.key.audio.sdk;

public class AudioKeyExcep extends Exception {
    // return values of the stand-in key
    public static final int ERR_PARAM = 0x0A000001;
    public static final int ERR_NOT_INITIALIZED = 0x0A000002;
    public static final int ERR_SLOT = 0x0A000003;
    public static final int ERR_BUFFER = 0x0A000004;

    public AudioKeyExcep(int rv) {
        super(String.format("audio key error 0x%08X", rv));
    }
}
