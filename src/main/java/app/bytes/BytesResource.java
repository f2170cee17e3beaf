/*
 * Wraps a byte array as a Glide resource so raw bytes can pass through Glide's resource handling;
 * the reported size is the array length and recycling releases nothing.
 */
package app.bytes;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class BytesResource implements Resource<byte[]> {
    private final byte[] data;

    public BytesResource(byte[] bytes) {
        // Null is rejected here, so get() and getSize() always work on a real array.
        this.data = Preconditions.checkNotNull(bytes);
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        return this.data;
    }

    @Override
    public int getSize() {
        return this.data.length;
    }

    @Override
    public void recycle() {
    }
}
