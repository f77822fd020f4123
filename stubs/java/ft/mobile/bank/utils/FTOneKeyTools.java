// Stand-in for the audio key library's byte helpers: hex text of the first len bytes.
package ft.mobile.bank.utils;

public class FTOneKeyTools {
    public static String Bytes2HexString(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X", b[i] & 0xff));
        }
        return sb.toString();
    }
}
