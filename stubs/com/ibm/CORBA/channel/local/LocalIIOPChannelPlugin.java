// Stand-in for the hosting server's inbound IIOP channel chain (the Channel
// Framework that this machine lacks), handed to the ORB as its
// IIOPChannelPlugin: listens on a plain local server socket.
package com.ibm.CORBA.channel.local;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.ORB;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class LocalIIOPChannelPlugin implements IIOPChannelPlugin {

    /** ALWAYS: requests run on the ORB's thread pool; NEVER: on the channel's reader thread. */
    protected ORBWorkQueueUsePolicy policy = ORBWorkQueueUsePolicy.ALWAYS;

    public void init(ORB orb) {
    }

    public ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy() {
        return policy;
    }

    public ServerSocket createServerSocket(String host, int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(InetAddress.getByName(host), port));
        return ss;
    }
}
