// Stand-in for the audio key SDK's audio link settings that AudioKeyConfig sets.
package drarivia.key.audio.sdk.comm;

public class AudioComm {
    // which audio player sends frames to the key (1..5)
    public static int PLAYER_TYPE = 1;
    // pad each played frame with zeros
    public static boolean PLAY_DATA_APPEND_0 = false;
}
