// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PCTransaction {
    private final String id, text;

    public PCTransaction(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getTransactionId() { return id; }
    public String getText() { return text; }

    // UTF-8 blocks: id, text, user name, timestamp
    public PCDataProvider toDataProvider(PCUser user, long timestamp) {
        return new PCPlainDataProvider(Arrays.asList(utf8(id), utf8(text), utf8(user.getName()), utf8(Long.toString(timestamp))));
    }

    static byte[] utf8(String s) { return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8); }
}
