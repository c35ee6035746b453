package app.linkage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 form of UTF-8 text, as stored values are kept in saved JSON. */
public final class TextCodec {
    private TextCodec() {
    }

    public static String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
