package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;

/**
 * The SendingContext CodeBase: describes value types for a partner.
 */
public interface CodeBase {
    FullValueDescription meta(String repositoryId);
}
