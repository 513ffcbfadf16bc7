package com.ibm.rmi.io;

/**
 * Thrown when a value read meets an indirection to a value that is still being read; carries
 * the stream offset the indirection points at in its message.
 */
public class FastIndirectionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FastIndirectionException(int offset) {
        super("indirection to offset " + offset);
    }
}
