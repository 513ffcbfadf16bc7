package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.Trc;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.rmi.corba.RequestImpl;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.iiop.ServerResponseImpl;

import java.util.ArrayList;
import java.util.Iterator;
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
import org.omg.PortableInterceptor.TRANSPORT_RETRY;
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

    /** Runs pre_init of each named ORBInitializer (one that fails is traced and skipped). */
    public List runPreInit(List classNames) {
        initInfo = new ORBInitInfoImpl(this);
        List initializers = new ArrayList();
        for (int i = 0; i < classNames.size(); i++) {
            String name = (String) classNames.get(i);
            try {
                ORBInitializer init = (ORBInitializer) com.ibm.rmi.util.Utility
                        .loadClassForClass(name, null, null, null, null).newInstance();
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
    }

    /** Calls destroy() of each interceptor once (ORB.destroy). */
    public void destroy() {
        Interceptor[] all = getInterceptors();
        clientList.clear();
        serverList.clear();
        iorList.clear();
        for (int i = 0; i < all.length; i++) {
            try {
                all[i].destroy();
            } catch (RuntimeException e) {
                Trc.ffdc(e, CLASS, "destroy");
            }
        }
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

    public boolean haveLocalClientInterceptors() {
        return clients.length > 0 && !orb.noLocalInterceptors();
    }

    public boolean haveLocalServerInterceptors() {
        return servers.length > 0 && !orb.noLocalInterceptors();
    }

    /** Adds the IOR interceptors' components (establish_components) to a new reference's profile. */
    public void establishComponents(com.ibm.rmi.IIOPProfile profile) {
        IORInfoImpl info = new IORInfoImpl();
        for (int i = 0; i < iors.length; i++) {
            try {
                iors[i].establish_components(info);
            } catch (RuntimeException e) {
                Trc.ffdc(e, CLASS, "establishComponents");
            }
        }
        for (int i = 0; i < info.components.size(); i++) {
            TaggedComponent c = (TaggedComponent) info.components.get(i);
            profile.addComponent(c.tag, c.component_data);
        }
    }

    /* Remote requests: the calls of the client delegate and the transport. */

    /**
     * Runs send_request before the request header is written; adds the
     * interceptors' service contexts. Throws ForwardRequestWrapper on a redirect.
     * target is the object called (null: the request's IOR), request the DII request or null.
     */
    public void sendRequest(ClientRequest req, org.omg.CORBA.Object target, org.omg.CORBA.Request request) {
        if (clients.length == 0)
            return;
        ClientRequestInfoImpl info = new ClientRequestInfoImpl(this, req.getRequestId(), req.getOperationName(),
                        !req.isOneWay(), target, req.getIOR());
        info.request = request;
        ((ClientRequestImpl) req).requestInfo = info;
        try {
            clientStart(info);
        } catch (ForwardRequest e) {
            throw new ForwardRequestWrapper(e);
        }
        for (Iterator it = info.requestContexts.values().iterator(); it.hasNext();)
            req.addServiceContext((com.ibm.rmi.ServiceContext) it.next());
    }

    /**
     * Runs the client ending point for the reply (null for a oneway) or the
     * failure; the reply stays positioned. Throws an interceptor's system
     * exception, or ForwardRequestWrapper.
     */
    public void receiveReply(ClientRequest req, ClientResponse reply, SystemException failure) {
        ClientRequestInfoImpl info = (ClientRequestInfoImpl) ((ClientRequestImpl) req).requestInfo;
        if (info == null)
            return;
        if (failure != null) {
            info.setException(failure, null);
        } else if (reply == null) {
            info.setReply();
        } else {
            info.response = reply;
            com.ibm.CORBA.iiop.CDRInputStream in = (com.ibm.CORBA.iiop.CDRInputStream) reply;
            int mark = in.mark();
            switch (reply.getReplyStatus()) {
            case ClientResponse.NO_EXCEPTION:
                info.setReply();
                try { // a DII request's result and out arguments, for result() and arguments()
                    if (info.request != null)
                        ((RequestImpl) info.request).readResults((org.omg.CORBA.portable.InputStream) reply);
                } catch (SystemException e) { // as the request's own read of them will
                    info.setException(e, null);
                } catch (org.omg.CORBA.Bounds e) {
                    throw new org.omg.CORBA.INTERNAL(e.toString());
                }
                break;
            case ClientResponse.USER_EXCEPTION:
                info.setException(null, reply.peekUserExceptionId());
                break;
            case ClientResponse.SYSTEM_EXCEPTION:
                info.setException(reply.getSystemException(), null);
                break;
            case ClientResponse.LOCATION_FORWARD:
            case ClientResponse.LOCATION_FORWARD_PERM:
                info.setForward(orb.IORToObject(reply.getForwardedIOR()));
                break;
            default:
                info.replyStatus = TRANSPORT_RETRY.value;
            }
            in.reset(mark);
        }
        try {
            clientEnd(info);
        } catch (ForwardRequest e) {
            throw new ForwardRequestWrapper(e);
        }
    }

    /**
     * Runs receive_request_service_contexts (servant null) or, once the servant
     * is known, receive_request. Throws as receiveReply.
     */
    public void receiveRequest(ServerRequestReader req, Object servant) {
        ServerRequestInfoImpl info = (ServerRequestInfoImpl) req.requestInfo;
        int point = INTERMEDIATE;
        if (servant == null) {
            if (servers.length == 0)
                return;
            info = new ServerRequestInfoImpl(this, req.getRequestId(), req.getOperationName(), !req.isOneWay(),
                            req, req.getObjectKeyObject());
            req.requestInfo = info;
            point = START;
        } else if (info == null) {
            return;
        }
        info.servant = servant;
        try {
            serverStart(info, point);
        } catch (ForwardRequest e) {
            throw new ForwardRequestWrapper(e);
        }
    }

    /**
     * Runs the server ending point for the reply (null: none, a oneway's).
     * 
     * @return the reply to send (a new one if an interceptor raised an
     *         exception), with the interceptors' reply contexts
     */
    public ServerResponse sendReply(ServerRequestReader req, ServerResponse reply) {
        ServerRequestInfoImpl info = (ServerRequestInfoImpl) req.requestInfo;
        if (info == null)
            return reply;
        int status = reply == null ? ClientResponse.NO_EXCEPTION : reply.getReplyStatus();
        if (status == ClientResponse.NO_EXCEPTION)
            info.setReply();
        else if (status == ClientResponse.USER_EXCEPTION)
            info.setException(null, "");
        else if (status == ClientResponse.SYSTEM_EXCEPTION)
            info.setException(((ServerResponseImpl) reply).exception, null);
        else if (((ServerResponseImpl) reply).forward != null)
            info.setForward(orb.IORToObject(((ServerResponseImpl) reply).forward));
        else
            info.replyStatus = TRANSPORT_RETRY.value;
        try {
            serverEnd(info);
        } catch (ForwardRequest e) {
            reply = req.createLocationForward(orb.objectToIOR(e.forward));
        } catch (SystemException e) {
            reply = req.createSystemExceptionResponse(e);
        }
        for (Iterator it = info.replyContexts.values().iterator(); reply != null && it.hasNext();)
            reply.addServiceContext((com.ibm.rmi.ServiceContext) it.next());
        return reply;
    }

    /* The flow: an exception in a starting point runs the ending point of the interceptors before. */

    void clientStart(ClientRequestInfoImpl info) throws ForwardRequest {
        start(clients, info, START);
    }

    void clientEnd(ClientRequestInfoImpl info) throws ForwardRequest {
        if (info.flowCount > 0)
            end(clients, info);
    }

    /**
     * Runs receive_request_service_contexts (START) or receive_request. From
     * START until the flow ends the info's slots are the thread's PICurrent slots.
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
     * Runs the ending points in reverse order. An exception an interceptor
     * raises changes the point of the rest and is thrown at the end.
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
        throw info.exception;
    }

    private static void call(Interceptor interceptor, RequestInfoImpl info, int point) throws ForwardRequest {
        if (info instanceof ClientRequestInfo) {
            ClientRequestInterceptor c = (ClientRequestInterceptor) interceptor;
            ClientRequestInfo ci = (ClientRequestInfo) info;
            if (point == START)
                c.send_request(ci);
            else if (point == SYSTEM_EXCEPTION.value || point == USER_EXCEPTION.value)
                c.receive_exception(ci);
            else if (point == SUCCESSFUL.value && info.responseExpected)
                c.receive_reply(ci);
            else
                c.receive_other(ci); // also a oneway's ending point
        } else {
            ServerRequestInterceptor s = (ServerRequestInterceptor) interceptor;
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
