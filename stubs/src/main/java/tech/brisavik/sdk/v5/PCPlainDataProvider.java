// Stub standing in for the SDK tech.brisavik.sdk.v5.
package tech.brisavik.sdk.v5;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PCPlainDataProvider implements PCDataProvider {
    private final Iterator<byte[]> blocks;

    public PCPlainDataProvider(byte[] block) { this(Collections.singletonList(block)); }
    PCPlainDataProvider(List<byte[]> blocks) { this.blocks = blocks.iterator(); }
    public boolean hasMoreData() { return blocks.hasNext(); }
    public byte[] getNextDataBlock() { return blocks.hasNext() ? blocks.next() : null; }
}
