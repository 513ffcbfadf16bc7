/*
 * Makes plain TCP sockets for the ORB: listening sockets bound with the ORB's queue depth, and
 * connected client sockets. init must run first, since createServerSocket reads the backlog from
 * the stored ORB.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.Transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The default Transport plugin: plain TCP sockets.
 */
public class DefaultTransport implements Transport {

    private static final String CLASS = DefaultTransport.class.getName();

    private ORB orb;

    public void init(ORB orb) {
        this.orb = orb;
    }

    public ServerSocket createServerSocket(String host, int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        // Address reuse only takes effect when it is set before bind, so it lets a restarted
        // server bind a port still in TIME_WAIT.
        ss.setReuseAddress(true);
        // backlog from com.ibm.CORBA.ServerSocketQueueDepth (0: the JDK default)
        ss.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(InetAddress.getByName(host), port),
                orb.getSocketQueueDepth());
        if (Trc.isLoggable(1024L))
            Trc.info(1024L, "listening on ", ss, CLASS, "createServerSocket");
        return ss;
    }

    public Socket createSocket(String host, int port, int timeout) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), timeout);
        // Disables Nagle's algorithm so small messages go out at once; a connect timeout of 0
        // waits without limit.
        s.setTcpNoDelay(true);
        return s;
    }
}
