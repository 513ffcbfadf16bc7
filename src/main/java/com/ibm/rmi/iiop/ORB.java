package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.poa.DelegateImpl;
import com.ibm.rmi.poa.POAManagerImpl;
import com.ibm.rmi.ras.Trace;

import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.Servant;

/**
 * IIOP implementation of the ORB. Extends com.ibm.rmi.corba.ORB with the GIOP
 * transport, supporting both the pluggable transport and the Channel
 * Framework (CFW) transport.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB implements
                RequestHandler
{

    private static final String CLASS = ORB.class.getName();

    /* Fields */
    /** The GIOP transport. */
    protected GIOPImpl giopTransport;

    private int transientServerId = 0;

    protected ThreadGroup threadGroup;

    /**
     * Taken modulo 1,000,000, so at most six decimal digits appear in thread names.
     */
    public static long orbLoadTime = System.currentTimeMillis() % 1000000L;

    protected static int lastTransientServerId = -1;

    /**
     * Guards lastTransientServerId so that ORBs built concurrently do not pick the same id.
     */
    private static final Object lock_obj = new Object();

    public static int instanceCounter;

    public int thisInstanceNumber;

    private static final Class[] oldConnectRemoteArgs = new Class[] {
            java.rmi.Remote.class, boolean.class };

    /** Records whether the subclass declares connectRemote(Remote, boolean). */
    protected boolean hasOldConnectRemote = false;

    /** Shutdown hook that shuts the transport down when the JVM exits. */
    private Thread exitHook = null;

    /* ------------------------------------------------------------------ */
    /* Constructors */
    /* ------------------------------------------------------------------ */

    protected ORB() {
        // This is the thread group of whichever thread constructs the ORB. It is reported by
        // threadGroup() for ORB-controlled threads.
        threadGroup = Thread.currentThread().getThreadGroup();

        // Never use -1 or the id given to the previously created ORB.
        synchronized (lock_obj) {
            do {
                // The low 32 bits of the clock are cast to int, so the id can be negative. For
                // example, a clock whose low word has the top bit set gives a negative id. The
                // loop retries while the value is -1 or equals the id of the previously created
                // ORB. A second ORB built in the same millisecond therefore spins until the clock
                // moves on.
                transientServerId = ((int) (System.currentTimeMillis() & 0xffffffffL));
            } while (transientServerId == -1
                            || transientServerId == lastTransientServerId);

            lastTransientServerId = transientServerId;
        }

        this.giopTransport = new GIOPImpl(this, this);

        // Create this ORB instances number.
        synchronized (lock_obj) {
            thisInstanceNumber = instanceCounter++;
        }
        // Determine thread name
        String threadName = Thread.currentThread().getName();
        // The constructing thread is renamed only when it is unnamed or called "main". Other names
        // are left untouched.
        if (threadName == null || threadName.length() == 0
            || threadName.equals("main")) {

            // For example, load time 123456 and instance 0 give "P=123456:O=0:CT".
            final String tmpThreadName = "P=" + orbLoadTime + ":"
                                         + "O=" + thisInstanceNumber + ":CT";

            // Set the current thread's name with privileges.
            java.security.AccessController.doPrivileged(new PrivilegedAction()
            {
                public Object run() {
                    Thread.currentThread().setName(tmpThreadName);

                    return null;
                }
            });
        }

        // Always create a shutdown hook so we can cleanup transport.
        try {
            // The hook calls getTransport, which runs checkState. Any failure there, as well as
            // anything from shutdown itself, is swallowed so that JVM exit is not disturbed.
            exitHook = (Thread) java.security.AccessController
                            .doPrivileged(new PrivilegedAction() {
                                public Object run() {
                                    Thread thr = new Thread() {
                                        public void run() {
                                            try {
                                                getTransport().shutdown();
                                            } catch (Exception ignore) {
                                                // Don't complain at shutdown
                                                // time.
                                            }
                                        }
                                    };
                                    java.lang.Runtime.getRuntime()
                                                    .addShutdownHook(thr);
                                    return thr;
                                }
                            });
        } catch (Exception e) {
            // If registering the hook fails, for example because the JVM is already shutting down,
            // exitHook stays null. shutdown then skips removing it.
            Exception inner = e;
            if (inner instanceof java.security.PrivilegedActionException) {
                inner = ((java.security.PrivilegedActionException) inner)
                                .getException();
            }
            if (Trc.isLoggable(1024L))
                Trc.info(1024L, inner, com.ibm.rmi.iiop.ORB.CLASS,
                         "<init>:306");
        }

        // check to see if this subclass supplies a connectRemote method
        // taking (Remote, boolean).
        try {
            // getDeclaredMethod looks only at the runtime class itself, not its superclasses, and
            // throws NoSuchMethodException when the method is absent. The flag stays false in that
            // case, and also when an intermediate superclass is the one that declares the method.
            hasOldConnectRemote = ((null == (getClass()).getDeclaredMethod(
                                            "connectRemote", oldConnectRemoteArgs)) ? false
                            : true);
        } catch (Exception ex) {
        } // ignore exceptions
    }

    /* ------------------------------------------------------------------ */
    /* IIOP specific methods */
    /* ------------------------------------------------------------------ */

    /**
     * Set an object's delegate. POA servants get a DelegateImpl bound to this
     * ORB; everything else is handled by the superclass.
     */
    public void set_delegate(Object wrapper) {
        // Each call installs a new DelegateImpl bound to this ORB on the servant.
        if (wrapper instanceof Servant) {
            ((Servant) wrapper)._set_delegate(new DelegateImpl(this));
        } else
            super.set_delegate(wrapper);
    }

    /**
     * Return the CORBA ClientGIOP for this ORB.
     * 
     * @return the CORBA ClientGIOP.
     */
    public ClientGIOP getClientGIOP() {
        // checkState runs before the transport is handed out. The same applies to getServerGIOP
        // and getTransport.
        checkState();

        return giopTransport;
    }

    /**
     * Return the CORBA ServerGIOP for this ORB.
     * 
     * @return the CORBA ServerGIOP.
     */
    public ServerGIOP getServerGIOP() {
        checkState();

        return giopTransport;
    }

    /**
     * Get the actual transport being used by the ORB.
     */
    public TransportInterface getTransport() {
        checkState();

        return giopTransport.getTransportInterface();
    }

    /**
     * Return true if the channel framework is running under this ORB.
     * 
     * @return true if the CFW is to be used; false otherwise.
     */
    public boolean useChannelFramework() {
        return useCFW();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.ibm.rmi.corba.ORB#setTransportMode()
     */
    public void setTransportMode() {
        // The choice is made from useCFW each time this is called.
        if (useCFW()) {
            if (Trc.isLoggable(1024L))
                Trc.info(1024L, "ChannelFramework", CLASS,
                         "setTransportMode:371");
            giopTransport.useChannelFrameworkTransport();
        } else {
            if (Trc.isLoggable(1024L))
                Trc.info(1024L, "Pluggable", CLASS,
                         "setTransportMode:375");
            giopTransport.usePluggableTransport();
        }
    }

    /**
     * Get the server IIOP profile from the transport.
     *
     * @return The server's IIOP profile.
     */
    public Profile getServerIIOPProfile() {
        // Goes through getTransport, so the ORB state check applies here as well.
        return getTransport().getServerIIOPProfile();
    }

    /* ------------------------------------------------------------------ */
    /* Stream creating methods */
    /* ------------------------------------------------------------------ */

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream() {
        // The default input stream gets a new 1024-byte buffer of its own.
        return new CDRInputStream(this, new byte[1024], 1024);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte buffer[],
                                                               int size) {
        return new CDRInputStream(this, buffer, size);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte buffer[],
                                                               int size,
                                                               int offset,
                                                               int bufSize) {
        return new CDRInputStream(this, buffer, size, offset, bufSize);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte buffer[],
                                                               int size,
                                                               boolean littleEndian) {
        return new CDRInputStream(this, buffer, size, littleEndian);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte buffer[],
                                                               int size,
                                                               boolean littleEndian,
                                                               int offset,
                                                               int bufSize) {
        return new CDRInputStream(this, buffer, size, littleEndian, offset,
                                  bufSize);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream() {
        return new CDROutputStream(this);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(byte major,
                                                                 byte minor) {
        return new CDROutputStream(this, major, minor);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int major,
                                                                 int minor) {
        return new CDROutputStream(this, major, minor);
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection c) {
        return new IIOPOutputStream(this, c);
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection c,
                                                                  byte major,
                                                                  byte minor) {
        return new IIOPOutputStream(this, c, major, minor);
    }

    protected ColocatedOutputStream newOutputStream(FragmentObserver fragObs, ClassLoader cl) {
        return new ColocatedOutputStream(this, fragObs, cl);
    }

    /**
     * Implementation of abstract method defined in the parent class
     * [com.ibm.rmi.corba.ORB]. Returns the same value as getServerId().
     */
    public int getTransientServerId() {
        return getServerId();
    }

    /**
     * @return ORB Id String - use super class ORBId if set else create from
     *         transientServerId
     */
    public String getORBId() {
        String orbId = super.getORBId();

        // If no orb id was supplied, return the hex string for the
        // transient server ID that we created for this server.
        if (orbId == null)
            return Integer.toHexString(transientServerId);
        else
            return orbId;
    }

    /**
     * Method to get THIS server's server id.
     */
    public int getServerId() {
        // Get the ServerId from our superclass.
        int serverId = super.getServerId();

        // If no server id was set, return the transient server ID we
        // created.
        if (serverId < 0)
            return transientServerId;
        else
            return serverId;
    }

    /**
     * Get the interceptors held by this ORB's interceptor manager.
     * 
     * @return an array of interceptors for this ORB
     */
    public org.omg.PortableInterceptor.Interceptor[] getInterceptors() {
        // The interceptor manager must be a com.ibm.rmi.pi.InterceptorManager for this cast to
        // succeed.
        return ((com.ibm.rmi.pi.InterceptorManager) getInterceptorManager()).getInterceptors();
    }

    /**
     * Register a local server subcontract with the ORB's subcontract
     * registry.
     * 
     * @param repositoryId
     *            the repository id matched against incoming object keys.
     * @param keyContents
     *            bit settings describing how to interpret the object key.
     * @param subcontractId
     *            the id of the subcontract that receives the dispatch.
     */
    public boolean registerServerSubcontract(
                                             String repositoryId,
                                             int keyContents,
                                             int subcontractId) {
        return getSubcontractRegistry().registerServerSubcontract(repositoryId,
                                                                  keyContents, subcontractId);
    }

    /**
     * Determine how to dispatch a request. If no subcontract is registered for
     * the request's ObjectKey, an OBJ_ADAPTER system exception response is
     * returned; a forward request becomes a location forward response.
     * 
     * @param serverRequest
     *            server request representing a fully-parsed request message
     * @return response to be returned to client
     */
    public ServerResponse process(ServerRequest serverRequest) {
        if (Trc.isLoggable(512L))
            Trc.begin1(512L, "serverRequest=", serverRequest,
                       CLASS, "process:512");

        // Requests must be ServerRequestReader instances, otherwise this cast throws
        // ClassCastException.
        ServerRequestReader reader = (ServerRequestReader) serverRequest;

        com.ibm.CORBA.iiop.ObjectKey objectKey = reader.getObjectKeyObject();

        if (Trc.isLoggable(512L))
            Trc.info(512L, "got object key: ", objectKey, CLASS,
                     "process:518");

        // Map the incoming ObjectKey to one of the registered subcontracts.
        ServerSubcontract subcontract = subcontractRegistry
                        .getServerSubcontract(objectKey);

        if (Trc.isLoggable(512L))
            Trc.info(512L, "got server subcontract: ", subcontract,
                     CLASS, "process:523");

        // Dispatch the request using the subcontract.
        //
        ServerResponse result = null;

        // A missing subcontract is answered with an OBJ_ADAPTER reply marked COMPLETED_NO instead
        // of throwing, so the client always gets a response.
        if (subcontract == null) {
            // No subcontract for this key: reply with OBJ_ADAPTER.
            return reader.createSystemExceptionResponse(new OBJ_ADAPTER(
                            1229126529, CompletionStatus.COMPLETED_NO));
        }

        else { // subcontract was found.

            try {
                result = subcontract.dispatch(reader);
            }
            // still need special handling for forward requests.
            catch (com.ibm.rmi.pi.ForwardRequestWrapper forwardRequest) {
                // A forward request raised during dispatch becomes a location-forward reply
                // pointing at the forward target. Any other exception propagates to the caller.
                result = reader
                                .createLocationForward(objectToIOR(forwardRequest.forward.forward));
            }
        }

        return result;
    }

    /**
     * Map an object key to an IOR. Throws an OBJECT_NOT_EXIST exception if it
     * can't find it.
     */
    public com.ibm.CORBA.iiop.IOR locate(com.ibm.CORBA.iiop.ObjectKey key) {
        // Map the incoming ObjectKey to one of the registered subcontracts.
        ServerSubcontract subcontract = subcontractRegistry
                        .getServerSubcontract(key);
        // Unlike process, an unknown key here is reported by throwing rather than by building a
        // reply.
        if (subcontract == null) {
            throw new OBJECT_NOT_EXIST(
                            "Couldn't find subcontract for key " + key,
                            1229126533,
                            CompletionStatus.COMPLETED_NO);
        }

        return subcontract.locate(key);
    }

    /**
     * Return the thread group which this ORB should use for any
     * ORB-controlled threads.
     */
    public ThreadGroup threadGroup() {
        return threadGroup;
    }

    /**
     * Fetch the servant for an object exported by this server. Returns null
     * unless the IOR's host and server id match this server and a registered
     * subcontract that supports servants holds a servant for the key.
     */
    protected org.omg.CORBA.Object lookupLocalObject(
                                                     Class theRawStubClass,
                                                     Class theLocalStubImplBaseClass,
                                                     com.ibm.CORBA.iiop.IOR ior,
                                                     com.ibm.CORBA.iiop.ObjectKey key) {

        if (Trc.isLoggable(1024L))
            Trc.begin1(1024L, theRawStubClass, CLASS,
                       "lookupLocalObject:570");

        // Compare the hostnames in the IOR
        String iorHost = ((Profile) ior.getProfile()).getHost();

        // The cheap case-insensitive name match comes first. DNS resolution happens only when the
        // names differ, and it compares one resolved address for each side.
        if (!iorHost.equalsIgnoreCase(getORBServerHost())) {
            // If mismatch still, compare the resolved addresses.
            try {
                if (!java.net.InetAddress.getByName(iorHost).getHostAddress()
                                .equals(java.net.InetAddress.getByName(getORBServerHost()).getHostAddress())) {
                    if (Trc.isLoggable(1024L))
                        Trc.complete(1024L, "host = ", iorHost,
                                     " - returning null.", CLASS,
                                     "lookupLocalObject:591");
                    return null;
                }
            } catch (java.net.UnknownHostException e) {
                // If either name cannot be resolved, the object is treated as not local, and the
                // caller gets null rather than an exception.
                if (Trc.isLoggable(1024L))
                    Trc.fail("host = ", iorHost, " - returning null.", CLASS,
                             "lookupLocalObject:597");
                // Could not resolve the IOR host or its local equivalent?
                return null;
            }
        }

        // found match on local address. Compare server's ID.
        int iorServerId = key.getServerId();
        // Both hosts can match and the object still live in another process. The server id in the
        // key must equal this ORB's id, which may be the transient one.
        if (iorServerId != getServerId()) {
            if (Trc.isLoggable(1024L))
                Trc.complete(1024L, "serverId=0x",
                             Trc.hex(iorServerId), " - returning null", CLASS,
                             "lookupLocalObject:610");
            return null;
        }

        // Ok, we're in the same server. Find the subcontract
        ServerSubcontract subcontract = subcontractRegistry
                        .getServerSubcontract(key);

        if (subcontract == null) {
            if (Trc.isLoggable(1024L))
                Trc.complete(1024L, "no subcontract for ObjectKey=",
                             key, " - returning null", CLASS,
                             "lookupLocalObject:622");
            return null;
        }
        // getServant is only called when the subcontract says it supports servants.
        if (!subcontract.isServantSupported()) {
            if (Trc.isLoggable(1024L))
                Trc.complete(1024L, "servant not supported - returning null",
                             CLASS, "lookupLocalObject:630");
            return null;
        }

        // Get the servant for this ObjectKey.
        Object servant = subcontract.getServant(key);

        if (servant == null) {
            if (Trc.isLoggable(1024L))
                Trc.complete(1024L, "no servant for ObjectKey=", key,
                             ":returning null", CLASS, "lookupLocalObject:638");
            return null;
        }

        if (Trc.isLoggable(1024L))
            Trc.complete(1024L,
                         servant.getClass().getName(),
                         ", CL:",
                         servant.getClass().getClassLoader(),
                         CLASS, "lookupLocalObject:644");
        // The servant must implement org.omg.CORBA.Object, otherwise this cast throws
        // ClassCastException. Every other failure path returns null.
        return (org.omg.CORBA.Object) servant;
    }

    /**
     * Connect a remote object. This implementation does nothing and returns
     * null; subclasses may override it.
     * 
     * @param ra
     *            remote object to connect.
     * @param is_default
     *            whether this is a default connect request.
     */
    public Object connectRemote(java.rmi.Remote ra, boolean is_default) {
        // Returns null here. hasOldConnectRemote records whether the runtime class declares its
        // own version.
        return null;
    }

    /* ------------------------------------------------------------------ */
    /* CurrentCreator methods */
    /* ------------------------------------------------------------------ */
    private java.util.Hashtable currentCreators = new java.util.Hashtable();

    /**
     * Get the prototype Current object associated with ID.
     * 
     * @param identifier
     *            java.lang.String The Current name.
     * @return org.omg.CORBA.Current The prototype.
     */
    protected org.omg.CORBA.Current get_current(String identifier) {
        // Hashtable.get throws NullPointerException for a null identifier, so a null name fails
        // here before the superclass is asked.
        com.ibm.CORBA.iiop.CurrentCreator creator = (com.ibm.CORBA.iiop.CurrentCreator) currentCreators.get(identifier);
        if (creator != null) {
            return creator.create_current();
        }
        return null;
    }

    /**
     * Return a reference for an ORB service. Registered Current objects are
     * checked before the superclass.
     * 
     * @param identifier
     *            java.lang.String The name of the ORB service.
     * @exception org.omg.CORBA.ORBPackage.InvalidName
     *                if the name is not known.
     */
    public org.omg.CORBA.Object resolve_initial_references(String identifier)
                    throws org.omg.CORBA.ORBPackage.InvalidName {
        if (Trc.isLoggable(512L))
            Trc.begin1(512L, identifier, CLASS,
                       "resolve_initial_references:712");
        // A registered Current shadows any superclass service with the same name.
        org.omg.CORBA.Object result = get_current(identifier);
        if (result == null) {
            result = super.resolve_initial_references(identifier);
        }
        if (Trc.isLoggable(512L))
            Trc.complete(512L, result, CLASS,
                         "resolve_initial_references:721");
        return result;
    }

    /**
     * @see com.ibm.rmi.corba.ORB#resolve_initial_references_remote(String,
     *      String[])
     */
    protected org.omg.CORBA.Object resolve_initial_references_remote(
                                                                     String identifier,
                                                                     String[] modifierList)
                    throws org.omg.CORBA.ORBPackage.InvalidName {
        if (Trc.isLoggable(512L))
            Trc.beginN(512L, identifier, "modifierList=",
                       modifierList, CLASS, "resolve_initial_references_remote:732");
        org.omg.CORBA.Object result = super.resolve_initial_references_remote(
                                                                               identifier, modifierList);
        if (Trc.isLoggable(512L))
            Trc.complete(512L, result, CLASS,
                         "resolve_initial_references_remote:738");
        return result;
    }

    /**
     * Return a list of string ID's for available Initial References.
     * 
     * @return java.lang.String[] The string ID's.
     */
    public String[] list_initial_services() {
        String[] superNames = super.list_initial_services();
        String[] names = new String[superNames.length + currentCreators.size()];
        int count = -1;
        for (java.util.Enumeration keys = currentCreators.keys(); keys
                        .hasMoreElements();) {
            // count starts at -1 and is pre-incremented, so the first write lands in slot 0.
            // Current names come first, then the superclass names. With 3 superclass services and
            // 2 creators, the array has 5 slots. A name present in both sources is listed twice.
            names[++count] = (String) keys.nextElement();
        }
        for (int i = 0; i < superNames.length; i++) {
            names[++count] = superNames[i];
        }
        return names;
    }

    /**
     * Register a CurrentCreator with the ORB.
     * 
     * @param identifier
     *            java.lang.String The string ID for this instance of a Current
     *            object.
     * @param creator
     *            com.ibm.CORBA.iiop.CurrentCreator The current creator for this
     *            Current object.
     */
    protected void registerCurrentCreator(String identifier,
                                          com.ibm.CORBA.iiop.CurrentCreator creator) {
        // A second registration under the same identifier replaces the first. Hashtable rejects a
        // null identifier or creator with NullPointerException.
        currentCreators.put(identifier, creator);
    }

    /* ------------------------------------------------------------------ */
    /* ORB Trace methods */
    /* ------------------------------------------------------------------ */

    // ORB's CommTrace control
    private boolean commTraceEnabled = false;

    private boolean commTraceVarSet = false;

    /*
     * Read the CommTrace property once and remember the result.
     */
    protected boolean CommTraceIsEnabled() {
        // The properties are read only on the first call. Once enableCommTrace or disableCommTrace
        // has run, the property is never consulted again.
        if (!commTraceVarSet) {
            commTraceVarSet = true;
            String trace = propList
                            .getProperty("com.ibm.CORBA.CommTrace");
            // Any value other than "true" (case-insensitive), including a missing property, leaves
            // tracing off.
            commTraceEnabled = (trace != null) ? trace
                            .equalsIgnoreCase("true") : false;

            // Allow folks to see discrete incoming and
            // outgoing messages.
            if (propList
                            .getProperty("com.ibm.CORBA.CommTraceSplit") != null)
                Trace.split = true;
        }
        return commTraceEnabled;
    }

    /*
     * Enable communication tracing in this ORB.
     */
    protected void enableCommTrace() {
        commTraceVarSet = true;
        commTraceEnabled = true;
        // Allow folks to see discrete incoming and
        // outgoing messages.
        if (propList
                        .getProperty("com.ibm.CORBA.CommTraceSplit") != null)
            Trace.split = true;
    }

    /*
     * Disable communication tracing for this ORB.
     */
    protected void disableCommTrace() {
        commTraceVarSet = true;
        commTraceEnabled = false;
    }

    protected String getProperty(String name) {
        return super.getProperty(name);
    }

    protected int getFragmentSize() {
        return super.getFragmentSize();
    }

    protected int getBufferSize() {
        return super.getBufferSize();
    }

    /**
     * Return the receive buffer size, which is the ORB's buffer size.
     */
    public int getReceiveBufferSize() {
        return super.getBufferSize();
    }

    /**
     * Return the ORB's thread pool.
     */
    public com.ibm.CORBA.iiop.ThreadPool getThreadPool() {
        return super.getThreadPool();
    }

    /**
     * Retrieve a codebase servant for the given partner version.
     */
    protected ObjectImpl getCodeBaseServant(PartnerVersion partner) {
        return super.getCodeBaseServant(partner);
    }

    protected com.ibm.CORBA.iiop.ServiceContext getPartnerServiceCtx() {
        return super.getPartnerServiceCtx();
    }

    protected com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return super.getCodeSetComponentInfo();
    }

    protected int getSocketQueueDepth() {
        return super.getSocketQueueDepth();
    }

    private com.ibm.CORBA.iiop.ServiceContext streamFormatCtx = null;

    // Builds the stream format version service context (id 17, version 2)
    // once and reuses it.
    protected com.ibm.CORBA.iiop.ServiceContext getStreamFormatVersionCtx() {
        // Built once and cached. The encapsulation is the endian flag followed by the octet 2,
        // carried in service context 17.
        if (streamFormatCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream stream = newOutputStream();
            stream.putEndian();
            stream
                            .write_octet((byte) 2);
            streamFormatCtx = new com.ibm.rmi.ServiceContext(
                            GIOPImpl.SC_STREAM_FORMAT,
                            stream.toByteArray());
            stream.releaseBuffer();
        }
        return streamFormatCtx;
    }

    protected boolean getAlwaysUseOMG4796() {
        return super.getAlwaysUseOMG4796();
    }

    protected boolean getAllowUserInterrupt() {
        return super.getAllowUserInterrupt();
    }

    /* IIOP unique methods */
    /**
     * Creates a TCP/IP listener on the port specified.
     * 
     * @param port
     *            the new listener's port
     */

    public void createListener(int port) {

        // Pass down to transport to create the listener.
        getTransport().createListener(port);
    }

    /**
	 * Destroys a TCP/IP listener on the port specified.
	 *
	 * @param port the listener's port
	 */

	public void destroyListener (int port)
	{
		// Pass down to transport to destroy the listener.
		getTransport ().destroyListener (port);
	}

    /**
     * Start the bootstrap server that the ORB listens on by default. An
     * embedding container may override this method.
     */
    protected void createBootstrapServer(java.util.Properties props) {
        // The new instance is not kept here.
        new BootstrapServer(this, props);
    }

    /**
     * Start the bootstrap server that the ORB listens on at the port specified.
     * An embedding container may override this method.
     */
    protected void createBootstrapServer(int port, java.util.Properties props) {
        new BootstrapServer(this, port, props);
    }

    /**
     * Return whether the com.ibm.CORBA.ShortExceptionDetails property is set,
     * i.e. whether CORBA exceptions created by the ORB should carry only the
     * CORBA exception string instead of additional detail.
     */
    public boolean isShortExceptionDetails() {
        // Any value, even "false", counts as set; only the property's absence returns false.
        return (propList
                        .getProperty("com.ibm.CORBA.ShortExceptionDetails") != null);
    }

    /*
     * Shutdown this ORB and make it useless. Cleans up orb resources, including
     * workers in the pool. @param waitForCompletion - passed on to the POA
     * manager shutdown.
     */
    public synchronized void shutdown(boolean waitForCompletion) {
        if (Trc.isLoggable(1024L))
            Trc.begin(1024L, CLASS, "shutdown");

        // Let the container veto the shutdown.
        com.ibm.CORBA.iiop.J2EEContainerPlugin plugin = getJ2EEContainerPlugin();

        try {
            // The container may veto with NO_PERMISSION. This is recorded and rethrown before any
            // state is read or changed.
            if (plugin != null) {
                plugin.checkShutdown();
            }

        } catch (org.omg.CORBA.NO_PERMISSION e) {
            Trc.ffdc(e, CLASS, "shutdown:980");
            throw e;
        }
        checkState();
        int oldState = getState();

        // Only an alive ORB (ACTIVE or INITIALIZED) is shut down.
        if (oldState != ACTIVE && oldState != INITIALIZED)
            return;

        // The state is moved to SHUTDOWN before any cleanup. A nested call from the same thread (the
        // method is synchronized, so only that thread can enter) then sees SHUTDOWN and returns early.
        setState(SHUTDOWN);

        try {
            POAManagerImpl.shutdown(this, waitForCompletion);
        } catch (org.omg.CORBA.BAD_INV_ORDER exc) {
            // One specific minor code from the POA manager shutdown is replaced by a new
            // BAD_INV_ORDER with its own message and minor code. Every other BAD_INV_ORDER is
            // rethrown unchanged. In both cases the earlier state is restored and the later
            // cleanup steps do not run.
            setState(oldState);
            if (exc.minor == 1330446342)
                throw new org.omg.CORBA.BAD_INV_ORDER(
                                "SERVANT_MANAGER_EXISTS", 1330446339,
                                CompletionStatus.COMPLETED_NO);
            else
                throw exc;
        }

        try {
            if (exitHook != null) {
                // removeShutdownHook throws IllegalStateException when the JVM is already exiting,
                // for example when this runs from inside the hook. That case is only traced.
                java.lang.Runtime.getRuntime().removeShutdownHook(exitHook);
            }
        } catch (Exception e) {
            if (Trc.isLoggable(512L))
                Trc.info(512L, e, CLASS, "shutdown:1012");
        }

        // The hook is removed before the transport is shut down here, so the transport is not shut
        // down a second time at JVM exit.
        getTransport().shutdown();

        if (useWorkQueue()) {
            getThreadPool().cleanup();
        }

        if (getSocketTimer() != null) {
            getSocketTimer().setShutdownPending();
        }
        // INACTIVE is reached only when every earlier step completed without throwing.
        setState(INACTIVE);

        // Wake up anyone waiting on the shutdown object.
        synchronized (shutdownObj) {
            shutdownObj.notifyAll();
        }

        if (Trc.isLoggable(1024L))
            Trc.complete(1024L, CLASS, "shutdown");
    }

    /**
     * Destroy the ORB so that its resources can be reclaimed. Cleans up orb
     * resources, including workers in the pool.
     */
    public synchronized void destroy() {
        if (Trc.isLoggable(1024L))
            Trc.begin(1024L, CLASS, "destroy");

        // Let the container veto the destroy.
        com.ibm.CORBA.iiop.J2EEContainerPlugin plugin = getJ2EEContainerPlugin();
        try {
            if (plugin != null) {
                plugin.checkDestroy();
            }

        } catch (org.omg.CORBA.NO_PERMISSION e) {
            Trc.ffdc(e, CLASS, "destroy:1058");
            throw e;
        }

        // If the orb is not yet shutdown, then shut it down.
        int oldState = getState();
        // A live ORB is shut down first, waiting for completion. DESTROYED is set even when the ORB
        // was already shut down.
        if (oldState == ACTIVE || oldState == INITIALIZED)
            shutdown(true);
        if (servicing_an_invocation()) {
            throw new org.omg.CORBA.BAD_INV_ORDER(
                            "ORB destroying while servicing a request",
                            1330446339,
                            CompletionStatus.COMPLETED_NO);
        }
        interceptorManager.destroy(); // PI: each interceptor's destroy(), once
        setState(DESTROYED);

        if (Trc.isLoggable(1024L))
            Trc.complete(1024L, CLASS, "destroy");
    } // end of destroy

    // Check to see if currently servicing an invocation
    private boolean servicing_an_invocation() {
        return false;
    }
}
