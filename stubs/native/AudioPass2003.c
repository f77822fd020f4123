/* Stand-in for the audio token's native PKCS#11 module libAudioPass2003.so: an empty library, so that
 * System.loadLibrary("AudioPass2003") finds it; the token itself is iaik.pkcs.pkcs11.wrapper.PKCS11Implementation. */
