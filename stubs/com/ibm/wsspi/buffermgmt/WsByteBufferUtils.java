// Stand-in for the hosting application server's buffer utilities
// (com.ibm.wsspi.buffermgmt.WsByteBufferUtils), which are not available outside
// that server: asByteArray, plus wrap to make a buffer over an array here.
package com.ibm.wsspi.buffermgmt;

public final class WsByteBufferUtils {

    private WsByteBufferUtils() {
    }

    /** The remaining bytes of all buffers, in order, in one new array. */
    public static byte[] asByteArray(WsByteBuffer[] buffers) {
        if (buffers == null) {
            return null;
        }
        int total = 0;
        for (int i = 0; i < buffers.length; i++) {
            total += buffers[i].remaining();
        }
        byte[] result = new byte[total];
        int pos = 0;
        for (int i = 0; i < buffers.length; i++) {
            WsByteBuffer b = buffers[i];
            System.arraycopy(b.array(), b.arrayOffset() + b.position(), result, pos, b.remaining());
            pos += b.remaining();
        }
        return result;
    }

    /** A buffer over the whole array. */
    public static WsByteBuffer wrap(final byte[] data) {
        return new ArrayBuffer(data);
    }

    private static final class ArrayBuffer implements WsByteBuffer {
        private final byte[] data;

        ArrayBuffer(byte[] data) {
            this.data = data;
        }

        public byte[] array() {
            return data;
        }

        public int arrayOffset() {
            return 0;
        }

        public int position() {
            return 0;
        }

        public int remaining() {
            return data.length;
        }
    }
}
