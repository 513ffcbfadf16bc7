package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.Trc;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.SystemException;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableInterceptor.USER_EXCEPTION;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;

/**
 * Runs the ORBInitializers and holds the portable interceptors they register.
 * The request interception points follow the CORBA flow rules: a starting
 * point runs in registration order, and the ending points run in reverse order
 * for the interceptors whose starting point completed.
 */
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {

    private static final String CLASS = InterceptorManager.class.getName();

    /** Point codes besides the reply statuses (which select the ending point). */
    static final int START = -2, INTERMEDIATE = -1;

    final com.ibm.rmi.corba.ORB orb;

    private final List clientList = new ArrayList();
    private final List serverList = new ArrayList();
    private final List iorList = new ArrayList();

    private ClientRequestInterceptor[] clients = new ClientRequestInterceptor[0];
    private ServerRequestInterceptor[] servers = new ServerRequestInterceptor[0];
    private IORInterceptor[] iors = new IORInterceptor[0];

    private ORBInitInfoImpl initInfo;

    int slotCount;

    CurrentImpl current;

    public InterceptorManager(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    /**
     * Instantiates each named ORBInitializer and runs its pre_init. An
     * initializer that fails is traced and skipped.
     * 
     * @return the initializers, for runPostInit
     */
    public List runPreInit(List classNames) {
        initInfo = new ORBInitInfoImpl(this);
        List initializers = new ArrayList();
        for (int i = 0; i < classNames.size(); i++) {
            String name = (String) classNames.get(i);
            try {
                ORBInitializer init = (ORBInitializer) loadClass(name).newInstance();
                init.pre_init(initInfo);
                initializers.add(init);
            } catch (Exception e) {
                Trc.ffdc(e, CLASS, "runPreInit:" + name);
            }
        }
        return initializers;
    }

    public void runPostInit(List initializers) {
        for (int i = 0; i < initializers.size(); i++) {
            try {
                ((ORBInitializer) initializers.get(i)).post_init(initInfo);
            } catch (Exception e) {
                Trc.ffdc(e, CLASS, "runPostInit");
            }
        }
    }

    /** Ends initialisation: fixes the interceptor lists and the PICurrent slot count. */
    public void initComplete(CurrentImpl current) {
        this.current = current;
        current.setSlotCount(slotCount);
        initInfo = null;
        clients = (ClientRequestInterceptor[]) clientList.toArray(clients);
        servers = (ServerRequestInterceptor[]) serverList.toArray(servers);
        iors = (IORInterceptor[]) iorList.toArray(iors);
        if (Trc.isLoggable(1024L))
            Trc.info(1024L, "client/server/ior interceptors: ", Trc.str(clients.length),
                     Trc.str(servers.length), Trc.str(iors.length), CLASS, "initComplete");
    }

    private static Class loadClass(String name) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                // fall through to this class's loader
            }
        }
        return Class.forName(name);
    }

    void add(int kind, Interceptor interceptor) throws DuplicateName {
        List list = kind == 0 ? clientList : kind == 1 ? serverList : iorList;
        String name = interceptor.name();
        if (name != null && name.length() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (name.equals(((Interceptor) list.get(i)).name()))
                    throw new DuplicateName(name);
            }
        }
        list.add(interceptor);
    }

    public Interceptor[] getInterceptors() {
        List all = new ArrayList();
        all.addAll(clientList);
        all.addAll(serverList);
        all.addAll(iorList);
        return (Interceptor[]) all.toArray(new Interceptor[all.size()]);
    }

    public boolean haveClientInterceptors() {
        return clients.length > 0;
    }

    public boolean haveServerInterceptors() {
        return servers.length > 0;
    }

    public boolean haveLocalClientInterceptors() {
        return clients.length > 0 && !orb.noLocalInterceptors();
    }

    public boolean haveLocalServerInterceptors() {
        return servers.length > 0 && !orb.noLocalInterceptors();
    }

    /**
     * Runs the IOR interceptors' establish_components for a new reference.
     * An interceptor's exception is traced and ignored.
     * 
     * @return the tagged components for its IIOP profile
     */
    public TaggedComponent[] establishComponents() {
        IORInfoImpl info = new IORInfoImpl();
        for (int i = 0; i < iors.length; i++) {
            try {
                iors[i].establish_components(info);
            } catch (RuntimeException e) {
                Trc.ffdc(e, CLASS, "establishComponents");
            }
        }
        return (TaggedComponent[]) info.components.toArray(new TaggedComponent[info.components.size()]);
    }

    /* ------------------------------------------------------------------ */
    /* Flow of the request interception points */
    /* ------------------------------------------------------------------ */

    /**
     * Runs the client starting point (send_request). An exception from an
     * interceptor runs the ending point of those before it, then is thrown.
     */
    void clientStart(ClientRequestInfoImpl info) throws ForwardRequest {
        start(clients, info, START);
    }

    /** Runs the client ending point the info's reply status selects. */
    void clientEnd(ClientRequestInfoImpl info) throws ForwardRequest {
        if (info.flowCount > 0)
            end(clients, info);
    }

    /**
     * Runs a server starting (receive_request_service_contexts) or
     * intermediate (receive_request) point. From the starting point on, the
     * info's slots are the thread's PICurrent slots (the servant sees them);
     * the thread's own come back when the flow ends.
     */
    void serverStart(ServerRequestInfoImpl info, int point) throws ForwardRequest {
        if (point == START)
            info.previousSlots = current.swap(info.slots);
        boolean ok = false;
        try {
            start(servers, info, point);
            ok = true;
        } finally {
            if (!ok)
                current.swap(info.previousSlots);
        }
    }

    /** Runs the server ending point the info's reply status selects. */
    void serverEnd(ServerRequestInfoImpl info) throws ForwardRequest {
        if (info.flowCount == 0)
            return;
        try {
            end(servers, info);
        } finally {
            current.swap(info.previousSlots);
        }
    }

    private void start(Interceptor[] list, RequestInfoImpl info, int point) throws ForwardRequest {
        int count = point == START ? list.length : info.flowCount;
        for (int i = 0; i < count; i++) {
            try {
                call(list[i], info, point);
            } catch (ForwardRequest e) {
                info.setForward(e.forward);
                endAndThrow(list, info);
            } catch (SystemException e) {
                info.setException(e, null);
                endAndThrow(list, info);
            }
            if (point == START)
                info.flowCount = i + 1;
        }
    }

    private void endAndThrow(Interceptor[] list, RequestInfoImpl info) throws ForwardRequest {
        end(list, info);
        throwOutcome(info);
    }

    /**
     * Runs the ending points in reverse order. An interceptor that raises a
     * system exception or ForwardRequest changes the point of the rest, and the
     * new outcome is thrown at the end.
     */
    private void end(Interceptor[] list, RequestInfoImpl info) throws ForwardRequest {
        boolean changed = false;
        for (int i = info.flowCount - 1; i >= 0; i--) {
            try {
                call(list[i], info, info.replyStatus);
            } catch (ForwardRequest e) {
                info.setForward(e.forward);
                changed = true;
            } catch (SystemException e) {
                info.setException(e, null);
                changed = true;
            }
        }
        info.flowCount = 0;
        if (changed)
            throwOutcome(info);
    }

    private static void throwOutcome(RequestInfoImpl info) throws ForwardRequest {
        if (info.replyStatus == LOCATION_FORWARD.value)
            throw new ForwardRequest(info.forward);
        throw (SystemException) info.exception;
    }

    private static void call(Interceptor i, RequestInfoImpl info, int point) throws ForwardRequest {
        if (info instanceof ClientRequestInfo) {
            ClientRequestInterceptor c = (ClientRequestInterceptor) i;
            ClientRequestInfo ci = (ClientRequestInfo) info;
            if (point == START)
                c.send_request(ci);
            else if (point == SUCCESSFUL.value)
                c.receive_reply(ci);
            else if (point == SYSTEM_EXCEPTION.value || point == USER_EXCEPTION.value)
                c.receive_exception(ci);
            else
                c.receive_other(ci);
        } else {
            ServerRequestInterceptor s = (ServerRequestInterceptor) i;
            ServerRequestInfo si = (ServerRequestInfo) info;
            if (point == START)
                s.receive_request_service_contexts(si);
            else if (point == INTERMEDIATE)
                s.receive_request(si);
            else if (point == SUCCESSFUL.value)
                s.send_reply(si);
            else if (point == SYSTEM_EXCEPTION.value || point == USER_EXCEPTION.value)
                s.send_exception(si);
            else
                s.send_other(si);
        }
    }
}
