// Stand-in for one of the audio key SDK's audio players: only its sample rate, set by AudioKeyConfig.
package drarivia.key.audio.sdk.comm;

public class AudioPlayerStatic {
    public static int RATE = 44100;
}
