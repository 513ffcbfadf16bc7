package com.ibm.rmi.io;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;

/**
 * The local CodeBase: describes this JVM's value classes to a partner.
 */
public class FVDCodeBaseImpl implements CodeBase {
    private short major, minor, extended;

    public void setPartnerVersion(short major, short minor, short extended) {
        this.major = major;
        this.minor = minor;
        this.extended = extended;
    }

    public FullValueDescription meta(String repositoryId) {
        throw new org.omg.CORBA.NO_IMPLEMENT("issue 10");
    }
}
