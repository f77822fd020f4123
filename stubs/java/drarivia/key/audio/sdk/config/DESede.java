// Stand-in for the audio key SDK's config decryption: 3DES (two-key, ECB, PKCS#5) of the first len bytes.
package drarivia.key.audio.sdk.config;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DESede {
    public static byte[] decrypt(byte[] key, byte[] data, int len) throws Exception {
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return cipher.doFinal(data, 0, len);
    }
}
