package com.ibm.rmi.iiop;

import com.ibm.org.omg.SendingContext.CodeBase;

/**
 * A partner's CodeBase, reached through the IOR its SendingContext service context carries.
 */
public abstract class FVDCodeBaseDelegate implements CodeBase {

    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(org.omg.CORBA.ORB orb,
            com.ibm.CORBA.iiop.IOR ior) {
        throw new org.omg.CORBA.NO_IMPLEMENT("issue 10");
    }
}
