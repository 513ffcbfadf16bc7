package com.ibm.rmi.iiop;

import java.util.ArrayList;

/**
 * A pool of equally sized byte buffers (FragmentSize, LargeDataBufferSize),
 * keeping at most capacity free buffers for reuse.
 */
public class BufferPool {

    private final int bufferSize;
    private final int capacity;
    private final ArrayList free = new ArrayList();

    public BufferPool(String name, int bufferSize, int capacity) {
        this.bufferSize = bufferSize;
        this.capacity = capacity;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public synchronized byte[] getBuffer() {
        int n = free.size();
        return n > 0 ? (byte[]) free.remove(n - 1) : new byte[bufferSize];
    }

    /** Takes a buffer back if it is one of this pool's size and the pool has room. */
    public synchronized void returnBuffer(byte[] buffer) {
        if (buffer != null && buffer.length == bufferSize && free.size() < capacity) {
            free.add(buffer);
        }
    }
}
