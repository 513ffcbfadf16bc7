package com.ibm.rmi.iiop;

import java.util.Arrays;

/**
 * An output stream for a call inside one process: its observer receives the
 * bytes fragment by fragment as they are written (the last one on close),
 * and create_input_stream reads them all back with the stream's class loader.
 */
public class ColocatedOutputStream extends CDRWriter {

    private final FragmentObserver observer;
    private final ClassLoader loader;
    private final int fragmentSize;
    private int fragmentStart;
    private boolean closed;

    public ColocatedOutputStream(org.omg.CORBA.ORB orb, FragmentObserver observer, ClassLoader loader) {
        super(orb, (byte) 1, (byte) 2);
        this.observer = observer;
        this.loader = loader;
        BufferPool pool = (orb instanceof com.ibm.rmi.corba.ORB)
                ? ((com.ibm.rmi.corba.ORB) orb).getBufferPool() : null;
        fragmentSize = (pool != null) ? pool.getBufferSize() : getDefaultBufferSize();
    }

    // a write that does not fit in the current fragment sends the bytes
    // written so far, up to a chunk or encapsulation length still to be filled in
    protected void ensure(int n) {
        if (observer != null && index + n - fragmentStart > fragmentSize) {
            int stable = stablePosition();
            if (stable > fragmentStart) {
                sendFragment(stable, false);
            }
        }
        super.ensure(n);
    }

    private void sendFragment(int end, boolean last) {
        observer.fragment(Arrays.copyOfRange(buf, fragmentStart, end), last);
        fragmentStart = end;
    }

    /** Sends the last fragment. */
    public void close() {
        if (observer != null && !closed) {
            closed = true;
            sendFragment(index, true);
        }
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        CDRInputStream in = (CDRInputStream) super.create_input_stream();
        in.setClassLoader(loader);
        in.setCollocated(true);
        return in;
    }
}
