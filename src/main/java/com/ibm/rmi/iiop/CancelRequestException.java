package com.ibm.rmi.iiop;

/**
 * Thrown to a thread reading a request whose CancelRequest message arrived.
 */
public class CancelRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
