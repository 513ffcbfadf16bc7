/*
 * Opens listening and outbound sockets for the ORB, registers every new connection in a
 * ConnectionTable and runs a thread for it. Accepted sockets and outbound connects both end in
 * start, which puts the connection in the table and starts its reader thread. The cfw flag is
 * checked on each call: it picks the socket factory (the channel plugins looked up on the ORB, or
 * the plugin given to setTransport) and the threading (daemon threads, or the ORB's reader pool).
 * When cfw is false, setTransport must be called before listen or connect. The listeners map is
 * guarded by the instance lock, but sockets are closed and threads joined outside it.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.IIOPProfile;
import com.ibm.rmi.Profile;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * The ORB's transport: listeners, outbound connections and the connection
 * table, over the Transport plugin (pluggable mode) or the channel plugins
 * (Channel Framework mode).
 */
public class IIOPTransport implements TransportInterface, TransportManager {

    private static final String CLASS = IIOPTransport.class.getName();

    final GIOPImpl giop;
    private final ConnectionTable table;
    private Transport plugin;
    volatile boolean cfw = false;
    /** Integer port -> Listener */
    private final Map listeners = new HashMap();
    /**
     * Set only by initTransports and null until its first call.
     */
    private Profile serverProfile;

    IIOPTransport(GIOPImpl giop) {
        this.giop = giop;
        this.table = new ConnectionTable(this);
    }

    public void setTransport(Transport transport) {
        plugin = transport;
    }

    public ConnectionTable getConnectionTable() {
        return table;
    }

    /**
     * The null check under the lock means concurrent callers open only one default listener. The
     * profile takes the port the socket actually bound, so a configured port of 0 yields the
     * system-chosen port.
     */
    public synchronized void initTransports() {
        if (serverProfile == null) {
            int port = listen(giop.orb.getListenerPort());
            serverProfile = new IIOPProfile((byte) 1, giop.orb.getMaxGIOPMinor(), giop.orb.getORBServerHost(), port, null);
        }
    }

    public Profile getServerIIOPProfile() {
        initTransports();
        return serverProfile;
    }

    public void createListener(int port) {
        listen(port);
    }

    /**
     * The entry is removed under the lock, but close runs outside it because close may wait up to
     * 2 seconds for the accept thread.
     */
    public void destroyListener(int port) {
        Listener l;
        synchronized (this) {
            l = (Listener) listeners.remove(Integer.valueOf(port));
        }
        if (l != null)
            l.close();
    }

    public void shutdown() {
        List all;
        synchronized (this) {
            // Listeners are snapshotted and cleared under the lock, then closed before
            // table.closeAll. This stops their accept loops, or gives each up to 2 seconds, before
            // the table's connections are closed.
            all = new ArrayList(listeners.values());
            listeners.clear();
        }
        for (int i = 0; i < all.size(); i++)
            ((Listener) all.get(i)).close();
        table.closeAll();
    }

    /** A listening socket and its accept loop. */
    private class Listener implements Runnable {
        final ServerSocket ss;
        volatile Thread thread;

        Listener(ServerSocket ss) {
            this.ss = ss;
        }

        public void run() {
            thread = Thread.currentThread();
            // The loop ends only once the socket is closed. An accept failure while the socket is
            // still open is logged and accept is tried again; the failure caused by close itself
            // is not logged.
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    s.setTcpNoDelay(true);
                    if (giop.orb.getServerKeepAlive())
                        s.setKeepAlive(true);
                    // Accepted connections get null as the third argument; outbound ones in
                    // connect get "host:port".
                    start(new IIOPConnection(giop, s, null));
                } catch (IOException e) {
                    if (!ss.isClosed() && Trc.isLoggable(1024L))
                        Trc.info(1024L, e, CLASS, "accept");
                }
            }
        }

        /** Closes the socket; returns once the accept loop ended (the port is then free). */
        void close() {
            try {
                ss.close();
                // The join is skipped when close runs on the accept thread itself, which would
                // otherwise just wait out the 2 seconds.
                if (thread != null && thread != Thread.currentThread())
                    thread.join(2000);
            } catch (Exception ignore) {
            }
        }
    }

    /** Opens a listener on port (0: system-assigned) and returns its port. */
    private int listen(int port) {
        ServerSocket ss;
        String host = giop.orb.getUserSpecifiedLocalHost();
        try {
            if (cfw)
                ss = ((IIOPChannelPlugin) giop.orb.getPlugin(IIOPChannelPlugin.class.getName())).createServerSocket(host, port);
            else
                ss = plugin.createServerSocket(host, port);
        } catch (IOException e) {
            Trc.ffdc(e, CLASS, "listen");
            throw new INTERNAL("cannot listen on " + host + ":" + port + ": " + e, 1229125641,
                            CompletionStatus.COMPLETED_NO);
        }
        Listener l = new Listener(ss);
        synchronized (this) {
            // The key is the bound port, not the requested one, so a listener opened on port 0 can
            // later be found by destroyListener using its real port.
            listeners.put(Integer.valueOf(ss.getLocalPort()), l);
        }
        startThread(l, "Listener:" + ss.getLocalPort());
        if (Trc.isLoggable(1024L))
            Trc.info(1024L, "listening on port ", Trc.str(ss.getLocalPort()), CLASS, "listen");
        return ss.getLocalPort();
    }

    /** Connects to host:port within ConnectTimeout; COMM_FAILURE if that fails. */
    IIOPConnection connect(String host, int port) {
        try {
            int timeout = giop.orb.getConnectTimeout();
            Socket s;
            if (cfw)
                s = ((GIOPChannelPlugin) giop.orb.getPlugin(GIOPChannelPlugin.class.getName())).createSocket(host, port, timeout);
            else
                s = plugin.createSocket(host, port, timeout);
            IIOPConnection c = new IIOPConnection(giop, s, host + ":" + port);
            start(c);
            return c;
        } catch (IOException e) {
            throw new COMM_FAILURE("cannot connect to " + host + ":" + port + ": " + e, 1229125642,
                            CompletionStatus.COMPLETED_NO);
        }
    }

    private void start(IIOPConnection c) {
        // The connection is in the table before its reader thread starts, so it is already
        // registered when reading begins.
        table.add(c);
        startThread(c, "Reader:" + c);
    }

    private void startThread(Runnable r, String name) {
        // Thread names look like "P=<load time>:O=<ORB instance>:Listener:900" for a listener on
        // port 900.
        String full = "P=" + ORB.orbLoadTime + ":O=" + giop.orb.thisInstanceNumber + ":" + name;
        if (cfw) {
            Thread t = new Thread(giop.orb.threadGroup(), r, full);
            t.setDaemon(true);
            t.start();
        } else {
            giop.orb.getReaderPool().startReader(r, full);
        }
    }
}
