package app.bytes;

import b4.v_2;

import v4.j_2;

public class BytesResource implements v_2<byte[]> {
    private final byte[] data;

    public BytesResource(byte[] bytes) {
        this.data = j_2.d(bytes);
    }

    @Override
    public Class<byte[]> b() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        return this.data;
    }

    @Override
    public int getSize() {
        // Size is the held array's length, so an empty array reports zero.
        return this.data.length;
    }

    @Override
    public void a() {
    }
}
