package dalrarel.A.H.B;

import java.util.Base64;

/** Binary data as text in GraphML: Base64, read back also across line breaks and blanks. */
public final class BinaryCodec {
    private BinaryCodec() {
    }

    public static String encode(byte[] data) {
        // The encoder writes one line with no breaks; decode uses the MIME decoder, which also
        // skips line breaks and other characters outside the Base64 alphabet.
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        // Text with bad padding or a bad length throws IllegalArgumentException rather than
        // ReadException.
        return Base64.getMimeDecoder().decode(text);
    }
}
