package com.ibm.rmi.io;

public interface Echo extends java.rmi.Remote {
    Object echo(Object v) throws java.rmi.RemoteException;
}

class EchoImpl implements Echo {
    public Object echo(Object v) {
        return v;
    }
}
