package com.ibm.rmi.io;

import com.ibm.rmi.iiop.CDRReader;

/**
 * Reads and writes RMI-IIOP values.
 */
public class ValueHandlerImpl {

    public java.io.Serializable readValue(CDRReader in, int offset, Class clz, String repositoryId,
            org.omg.SendingContext.RunTime sender) {
        throw new org.omg.CORBA.NO_IMPLEMENT("issue 10");
    }

    public org.omg.SendingContext.RunTime getRunTimeCodeBase() {
        throw new org.omg.CORBA.NO_IMPLEMENT("issue 10");
    }
}
