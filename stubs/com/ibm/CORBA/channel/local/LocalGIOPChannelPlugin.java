// Stand-in for the hosting server's outbound GIOP channel chain (the Channel
// Framework that this machine lacks), handed to the ORB as its
// GIOPChannelPlugin: connects with a plain local socket.
package com.ibm.CORBA.channel.local;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.iiop.ORB;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LocalGIOPChannelPlugin implements GIOPChannelPlugin {

    public void init(ORB orb) {
    }

    public Socket createSocket(String host, int port, int timeout) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), timeout);
        s.setTcpNoDelay(true);
        return s;
    }
}
