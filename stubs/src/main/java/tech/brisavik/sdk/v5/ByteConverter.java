// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

public class ByteConverter {
    // Lower-case hex; null for null.
    public static String byteToHex(byte[] bytes) {
        if (bytes == null) return null;
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return sb.toString();
    }
}
