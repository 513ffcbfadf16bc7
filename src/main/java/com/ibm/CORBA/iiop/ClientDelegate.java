package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.Streamable;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Delegate for remote references that can dispatch requests directly to a
 * colocated servant when one is available.
 */
public class ClientDelegate extends com.ibm.rmi.corba.ClientDelegate implements InvocationHandler {

	/** Local servant that this delegate is setup for. <code>null</code> if there's no local servant. */
	private ServantObjectImpl localServant;
	
	/** Server delegate published by the server ORB for local dispatch. This can be <code>null</code> */
	private ServerDelegate serverDelegate;
	
	/** This flag indicates this delegate is no longer in use. */
	private boolean disconnected;
	
	/** Subcontract registry used to locate the right subcontract. */
	private SubcontractRegistry registry;
	
	/**
	 * IOR that originated from client call back enabled activation.
	 * We will be creating the actual IOR using this information and 
	 * the host and port.
     */
	private IOR headlessIOR = null;
	
	/** True if this ClientDelegate represents a reverse connection. */
	private boolean clientCallback = false;
	
	/**
	 * Cache of proxy servants, keyed by tie class.
	 */
	private Cache proxyCache = CacheFactories.SOFT.create(MapFactories.WEAK);
    
	/**
	 * Set ORB used to query for the local servant.
	 * @param _orb ORB instance
	 * @param rmiIOR IOR to be set up
	 */
	@Override
	public void setOrb(com.ibm.rmi.corba.ORB _orb, com.ibm.rmi.IOR rmiIOR ) {
		
		// Derive the clientCallback nature of this connection
		// from the information in the IOR.
		clientCallback = rmiIOR.isHeadless() ;
		
		// A headless IOR is not unmarshalled. It is kept aside and combined with a host and port
		// in getCallbackIOR.
		if ( clientCallback ) {
	        setHeadlessIOR(rmiIOR);
		}
		else {
			unmarshal(rmiIOR);
		}
				
	     // The registry is assigned after setOrb(ORB), because that method only fills it in when
	     // it is still null.
	     setOrb((ORB)_orb) ;
	     registry = _orb.getSubcontractRegistry();
    }			

	/**
	 * Set ORB used to query for the local servant.
	 * @param _orb ORB instance
	 * @param ior IOR to be set up
	 * @param servant Servant to be set up
	 * @param subcontract ServerSubcontract associated with the servant
	 */
	@Override
	public void setOrb(com.ibm.rmi.corba.ORB _orb, com.ibm.rmi.IOR ior, Object servant,
					ServerSubcontract subcontract) {
		// The IOR and ORB must be set before setServant. createLocalServantObject needs the ORB.
		setOrb(_orb, ior);
		setServant(servant, subcontract) ;
	}
	
	/**
	 * Unexport this client delegate.
	 */ 
	@Override
	public final synchronized void unexport(){
		if (Trc.isLoggable(1024L)) Trc.begin(1024L,Trc.clz(this),"unexport:247");
		
	    // If there are no requests currently in process
		// we can replace the delegate. Otherwise, we
		// need to wait to replace the delegate.
		if (localServant != null && localServant.requestCount() == 0) {
			((ObjectImpl) localServant.tie)._set_delegate( orb.getDisconnectedDelegate() );
		}
		disconnected = true;
		localServant = null;
	    if (Trc.isLoggable(1024L)) Trc.complete(1024L,Trc.clz(this),"unexport:265");
	}
	
	/**
	 * Returns true if this ClientDelegate was set up from a headless
	 * (client callback) IOR.
	 */
	@Override
	public boolean isClientCallback() {
	   return clientCallback;
	}
	
	/**
	 * Get the call back IOR for this client. 
	 * @return The IOR used for client callback.
	 */
	@Override
	public IOR getCallbackIOR(String host, int port){
		IOR rmiCallbackIOR = null;
		
		if (Trc.isLoggable(512L)) Trc.begin1(512L, "host="+host+","+"port="+port,Trc.clz(this),"getCallbackIOR:303");
		
		// Without a headless IOR this returns null. Only the type id and object key are taken from
		// it, while the address comes from host and port.
		if (headlessIOR != null) {
		   rmiCallbackIOR = new com.ibm.rmi.IOR(orb, 
				                                headlessIOR.getTypeId(), 
			                                    host, 
			                                    port, 
			                                    headlessIOR.getProfile().getObjectKeyObject()
		   );			
		}
		
		if (Trc.isLoggable(512L)) Trc.complete(512L,(rmiCallbackIOR==null ? null : rmiCallbackIOR.stringify()),Trc.clz(this),"getCallbackIOR:312");
		
		return rmiCallbackIOR;
		
	}
	
	/**
	 * The IOR this delegate was set up from; the headless IOR kept aside while it has no other.
	 */
	@Override
	public IOR marshal() {
		return ior != null ? ior : headlessIOR;
	}

	/**
	 * Set the headless IOR for this client, used for client call back
	 * enabled objects.
	 * @param headlessIOR The IOR used to invoke the reverse request i.e.,the callback.
	 */
	public void setHeadlessIOR(IOR headlessIOR){
		// Any IOR that is already set up is released before the headless IOR is stored.
		IOR ior = marshal();
		if (ior != null) unmarshal(null) ;
		
	    this.headlessIOR = headlessIOR;
	}

	/**
	 * @see org.omg.CORBA.Object#_get_interface_def()
	 */
	@Override
	public final org.omg.CORBA.Object get_interface_def (org.omg.CORBA.Object self) {
		if (Trc.isLoggable(512L)) Trc.begin1(512L,(self==null ? null : self.getClass()),Trc.clz(this),"get_interface_def:349");
		
		if (is_local(self)) {
			ServantObject servantObject = (ServantObject) servant_preinvoke( self, "_interface", Object.class );
			if (servantObject == null) {
				if (Trc.isLoggable(512L)) Trc.complete(512L,Trc.clz(this),"get_interface_def:359");
				return get_interface_def(self); // invoke will route
			}
			try {
				if (Trc.isLoggable(512L)) Trc.complete(512L,Trc.clz(this),"get_interface_def:366");
				return ((GetInterface) SpecialMethod.GETINTERFACE).execute( servantObject.tie );
			} finally {
				servant_postinvoke( self, servantObject );
			}
		}
		return super.get_interface_def( self ) ;
	}

	/**
	 * @see org.omg.CORBA.Object#is_a()
	 */
	@Override
	public final boolean is_a( org.omg.CORBA.Object self, java.lang.String repositoryIdentifier) {
		if (Trc.isLoggable(1024L)) Trc.begin1(1024L,repositoryIdentifier,(self==null ? null : self.getClass()),Trc.clz(this),"is_a:395");

		if (is_a_byRepid( self, repositoryIdentifier )) {
			if (Trc.isLoggable(1024L)) Trc.complete(1024L,"true",Trc.clz(this),"is_a:404");
			return true;
		}
		
		if (is_local( self )) {
			ServantObject servantObject = (ServantObject) servant_preinvoke( self, "_is_a", Object.class );
			if (servantObject == null) {
				boolean result = is_a( self, repositoryIdentifier );// invoke will route
				if (Trc.isLoggable(1024L)) Trc.complete(1024L,String.valueOf(result),Trc.clz(this),"is_a:417");
				return result;
			}
			try {
				boolean result = ((IsA) SpecialMethod.ISA).execute( servantObject.tie, repositoryIdentifier );
				if (Trc.isLoggable(1024L)) Trc.complete(1024L,String.valueOf(result),Trc.clz(this),"is_a:425");
				return result;
			} finally {
				servant_postinvoke( self, servantObject );
			}
		}
		boolean result = is_a_byServer( self, repositoryIdentifier );
		if (Trc.isLoggable(1024L)) Trc.complete(1024L,String.valueOf(result),Trc.clz(this),"is_a:438");
		return result;
	}

	/**
	 * @see org.omg.CORBA.Object#non_existent()
	 */
	@Override
	public final boolean non_existent( org.omg.CORBA.Object self ) {
		if (Trc.isLoggable(512L)) Trc.begin1(512L,(self==null ? null : self.getClass()),Trc.clz(this),"non_existent:457");
		
		ServantObject servantObject =  null;
		
		if (is_local( self )) {
			
			try {
			     servantObject = (ServantObject) servant_preinvoke( self, "_non_existent", Object.class );
			     if (servantObject == null) {
				      boolean result = non_existent( self );// invoke will route
				      if (Trc.isLoggable(512L)) Trc.complete(512L,String.valueOf(result),Trc.clz(this),"non_existent:470");
				      return result;
			     }
			     try {
			    	 boolean result = ((NonExistent) SpecialMethod.NONEXISTENT).execute( servantObject.tie );
				     if (Trc.isLoggable(512L)) Trc.complete(512L,String.valueOf(result),Trc.clz(this),"non_existent:478");
				     return result;
			     } finally {
				     servant_postinvoke( self, servantObject );			
			     }
			} catch ( org.omg.CORBA.SystemException sysEx ) {
				// A deactivated servant and a shut-down ORB both count as a nonexistent object.
				// Every other system exception is logged and rethrown.
				if ( sysEx instanceof org.omg.CORBA.OBJECT_NOT_EXIST) {
					// Servant has been deactivated
					if (Trc.isLoggable(1024L)) Trc.warn(sysEx.toString(),Trc.clz(this),"non_existent:489");
					return true;
				} else if (sysEx instanceof org.omg.CORBA.OBJ_ADAPTER) {
					// ORB has been shutdown
					if (Trc.isLoggable(1024L)) Trc.warn(sysEx.toString(),Trc.clz(this),"non_existent:494");
					return true;
				} else {
					Trc.ffdc(sysEx,Trc.clz(this),"non_existent:499");
					throw sysEx;
				}
			}
			
		} else {
			return super.non_existent( self ) ;
		}
	}
	
	/**
	 * Determines if this delegate must execute a request locally.
	 * @return true if the request must be executed locally.
	 */
	@Override
	public synchronized boolean is_local(org.omg.CORBA.Object self) {
		if (Trc.isLoggable(1024L)) Trc.begin1(1024L,(self==null ? null : self.getClass()),Trc.clz(this),"is_local:530");
		
		// Once a delegate is disconnected, every call looks the object key up again in the
		// registry. If a servant is found, setServant clears disconnected and the delegate becomes
		// local again.
		if (disconnected) {
		    lookupServant(ior);
		}		
		
		boolean result = (localServant != null && !disconnected);
		if (Trc.isLoggable(1024L)) Trc.complete(1024L,String.valueOf(result),Trc.clz(this),"is_local:538");
		return result;
	}
	
	/**
	 * Increment the request count. The returned value is either -1,
	 * which means this client delegate is no longer valid because of
	 * unexport, or the servant's new request count, which means you are
	 * now allowed to run an invocation. In that case you need to call
	 * <code>decrementRequestCounter</code> when you are done.
	 * @return The number of outstanding requests if this delegate can execute client calls.
	 * -1 otherwise.
	 */
	@Override
	public final synchronized int incrementRequestCounter() {
	    // A return of -1 tells the caller not to dispatch locally and not to call
	    // decrementRequestCounter.
	    if (disconnected || localServant == null ) return -1;
	    return localServant.incrementRequestCounter();
    }
	
    /**
     * Decrement the request count. If the count reaches zero and the servant 
     * has been disconnected, the tie delegate is switched to the ORB's
     * disconnected delegate.
     * @param servantObject The servant object. If this is an old servant, switch the delegate to disconnected.
     * @see #setServant(Object,ServerSubcontract)
     */
	@Override
	public final synchronized void decrementRequestCounter( ServantObjectImpl servantObject ) {
		if ((servantObject.decrementRequestCounter() == 0) 
				&& servantDisconnected( servantObject )) {
				if (servantObject.tie != null) { 
				    ((ObjectImpl) servantObject.tie)._set_delegate( orb.getDisconnectedDelegate() );
				}
			}
    }

    /**
     * Determine if this ClientDelegate has been disconnected from the given
     * servant object
     * 
     * @param servantObject The servant object.
     *
     */
	private boolean servantDisconnected( ServantObjectImpl servantObject ) {
		// Comparing servant identity also catches a servant that was replaced through setServant
		// while a request was in flight, so that the old tie is moved to the disconnected
		// delegate.
		return disconnected || localServant == null ||
			   servantObject == null ||
			   servantObject.servant != localServant.servant  ;
	}

	/**
	 * Look for a new servant based on an IOR and update the local servant accordingly.
	 * @param ior Data to be used to find a server subcontract.
	 */
	private void lookupServant(IOR ior) {
	    ObjectKey key = ((com.ibm.rmi.Profile) ior.getProfile()).getObjectKeyObject() ;
		ServerSubcontract subcontract = registry.getServerSubcontract(key);
		if (subcontract != null) {
			setServant(subcontract.getServant(key), subcontract);
		}
	}
	
	/**
	 * This method is called when a local request is actually made.  It
	 *  is called after is_local() is called.  This method will throw any
	 *  system exception it likes.
	 *
	 * @param  operation   The operation to check for.
	 * @param  methodClass the class object for the desired message
	 * @returns an object representing the servant.
	 */
	@Override
	public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self,
																	String operation, 
																	Class methodClass) {
		if (Trc.isLoggable(1024L)) Trc.begin2(1024L,operation,methodClass,Trc.clz(this),"servant_preinvoke:639");
		
		if ( !runLocal( self, operation ) ) {
			if (Trc.isLoggable(1024L)) Trc.complete(1024L,Trc.clz(this),"servant_preinvoke:646");
			return null;
		}

		ServantObject servantObject = getServantObject();
		if (servantObject == null) {
			if (Trc.isLoggable(1024L)) Trc.complete(1024L,Trc.clz(this),"servant_preinvoke:657");
			return null;
		}

		// The proxy servant already registered on the ORB is saved so that servant_postinvoke can
		// restore it after a nested colocated call.
		servantObject.previousProxy = orb.getProxyServantInvoke() ;
		
		LocalRequest localRequest = null;
		
		com.ibm.rmi.pi.InterceptorManager im = (com.ibm.rmi.pi.InterceptorManager)orb.getInterceptorManager();
		
		// Only create the LocalRequest if interceptors are present
		if ( im.haveLocalClientInterceptors() || im.haveLocalServerInterceptors() ) {			
			localRequest = new LocalRequest( (ORB)orb, marshal(), operation, this, self );
			servantObject.localRequest = localRequest;
		}
		
		try {
			
			// First stage of the request interceptors
			if ( localRequest != null ) {
				localRequest.runRequestInterceptors1();
			}
						
			// Obtain the servant, running the server delegate preinvoke if there is one
			Object servant = getLocalServant( servantObject, operation );
			servantObject.servant = servant ;
			servantObject.byProxy = false ;	
			
			Class servantClass = servant.getClass() ;
			
			// needProxyServant can return true even when the types match, whenever a security
			// manager is installed. In that case a missing proxy is tolerated and the servant is
			// used directly. BAD_PARAM is thrown only when the cast cannot work.
			if ( needProxyServant( self, servantClass, methodClass ) ) {
				
				Object proxy = createProxyServant( self ) ;
				
				// True if the servant cannot be cast to the method class
				boolean typeMismatch = !methodClass.isAssignableFrom( servantClass ) ;
			    
				if (proxy != null ) {
				    servantObject.servant = proxy ;
				    servantObject.typeMismatch = typeMismatch ;	
				    servantObject.byProxy = true ;				
				} 
								    				
				// we cannot cast to the methodClass, so we need to throw an exception
				else if ( typeMismatch ) {
					throw new org.omg.CORBA.BAD_PARAM("Servant is not of the expected type.", 
							1229124126, 
							org.omg.CORBA.CompletionStatus.COMPLETED_NO);
				}				
			} 
					
			// Second stage of the request interceptors
			if (localRequest != null) {				
				localRequest.runRequestInterceptors2();
			}
			
			// Register the servant object for proxy dispatch
			if (servantObject.byProxy || servantObject.previousProxy != null) {
			    orb.setProxyServantInvoke(servantObject) ;
			}
							
			if (Trc.isLoggable(1024L)) Trc.complete(1024L,Trc.clz(this),"servant_preinvoke:730");
			return servantObject;
		} catch (Throwable exception) {
			
			// ThreadDeath is rethrown before any cleanup, so the request count and interceptor
			// state are not unwound for it.
			if ( exception instanceof ThreadDeath ) {
				// ThreadDeath is rethrown as is, without any cleanup.
				throw (ThreadDeath) exception;
			}
			
			if ( !(exception instanceof ForwardRequest ) ) {
			    Trc.ffdc(exception.toString(),exception,Trc.clz(this),"servant_preinvoke:741");
			}
			
			// Set the pending exception on the LocalRequest wrapper object
			if( null != localRequest ) {
			    localRequest.setException( exception );
			}
			
			// This releases the request count taken by getServantObject and restores the previous
			// proxy servant. A ForwardRequest then returns null, so the caller falls back to the
			// remote path.
			servant_postinvoke(self, servantObject);
			
			if ( exception instanceof ForwardRequest ) {
				if (Trc.isLoggable(1024L)) Trc.warn(exception.toString(),Trc.clz(this),"servant_preinvoke:759");
				return null;
			} 
			
			else if ( exception instanceof RuntimeException ) {
				throw (RuntimeException)exception;
			} else if ( exception instanceof Error) {
				throw (Error)exception;
			} else {
				throw new org.omg.CORBA.UNKNOWN( "Unexpected preinvoke exception while executing operation: " +
						                          operation + ", class: " +
						                          methodClass + ". Caught " + 
						                          "exception: "+ exception.getMessage(), 
						                          1229127301,
						                          org.omg.CORBA.CompletionStatus.COMPLETED_NO);
			}
		}
    }


	/**
	 * This method is called when a local request is actually made.  It
	 *  is called after servant_preinvoke() is called.
	 * @param servantObject a jcorba servant table entry.
	 */
	@Override
	public void servant_postinvoke( org.omg.CORBA.Object self, 
			                        org.omg.CORBA.portable.ServantObject servantObject ) {
		if (Trc.isLoggable(1024L)) Trc.begin1(1024L,(self==null ? null : self.getClass()),Trc.clz(this),"servant_postinvoke:809");
		
	    com.ibm.CORBA.iiop.ServantObject cso = (com.ibm.CORBA.iiop.ServantObject) servantObject ;
	    
		// The proxy servant is restored before the request count is released.
		if (cso.byProxy || cso.previousProxy != null) {
		     orb.setProxyServantInvoke(cso.previousProxy);
		}
	    
        returnLocalServant(cso);

        /* Only call response interceptors if request interceptors were called */
        if ( cso.localRequest != null ) {
	        LocalRequest localRequest = (LocalRequest) cso.localRequest;
	        // Ending Client Side Response Interceptors	
	        try {				
	            localRequest.runResponseInterceptors();
	        } catch (org.omg.PortableInterceptor.ForwardRequest fr) {
	            if (Trc.isLoggable(1024L)) Trc.warn(fr.toString(), Trc.clz(this),"servant_postinvoke:830") ; 
	            locatedIOR = orb.objectToIOR( fr.forward );
	            lookupServant( locatedIOR );
	        }
        }
	    if (Trc.isLoggable(1024L)) Trc.complete(1024L,Trc.clz(this),"servant_postinvoke:838");
    }


	/**
	 * Set an implementation object into the delegate.
	 * @param implObject a servant.
	 * @param subcontract the subcontract that owns the servant (may be null)
	 */
	public final void setServant(Object implObject, ServerSubcontract subcontract) {
	    // A null servant clears both the servant and the server delegate. A subcontract that is
	    // not a ServerDelegate leaves the previous serverDelegate in place.
	    if (implObject != null) {
	        localServant = (ServantObjectImpl) createLocalServantObject(implObject);
            disconnected = false;
		    if (subcontract instanceof ServerDelegate) {
		        serverDelegate = (ServerDelegate) subcontract;	
            }
	    } else {
	        localServant = null;
	        serverDelegate = null;
	    }
	}
	
	/**
	 * Create a local ServantObject.
	 * @param tie The "tie" object.
	 * @return ServantObject created.
	 */
	protected final ServantObject createLocalServantObject(Object tie) {
    	ServantObjectImpl servantObjectImpl = new ServantObjectImpl((ORB)orb) ;
		// For a Tie, the tie is its CORBA object and the servant is its target. Any other object
		// serves as both.
		if (tie instanceof Tie) {
			servantObjectImpl.tie = ((Tie) tie).thisObject();
			servantObjectImpl.servant = ((Tie) tie).getTarget();
		} else {
			servantObjectImpl.tie = tie;
			servantObjectImpl.servant = tie;
		}
		return servantObjectImpl ;
	}	
	
	/**
	 * Return the corba servant, henceforth known as the 'tie'.
	 * @return the corba servant, if one exists.
	 */
	@Override
	public synchronized java.lang.Object getCorbaServant() {
	    if (disconnected || localServant == null) return null;
		return localServant.tie;
	}

	/**
	 * Return the servant object structure.
	 * @return the servant object structure.
	 */
	@Override
	public final ServantObjectImpl getServant() {
		return localServant;
	}
	
	/**
	 * Get the java servant implementation object. Can be null if there's 
	 * no local servant available.
	 * @return the java servant implementation object.
	 */
	@Override
	public Object getTarget() {
	    if (disconnected || localServant == null) return null;
	    return localServant.servant;
	}
	
	/**
	 * Answers whether a proxy servant is needed to dispatch the request.
	 * This may return <code>true</code> when the servant type and the 
	 * method class are assignable if there is a security manager installed
	 * 
	 * @param corbaTie The tie used to conduct this operation.
	 * @param servantClass Java class that represents the servant object.
	 * @param methodClass Java class for the corba operation.
	 * @return Whether a proxy servant is needed to dispatch the request.
	 */
	private boolean needProxyServant(Object corbaTie, Class servantClass, Class methodClass) {
		// if the tie is a proxystub, we do not use proxy servants.
		if (corbaTie instanceof com.ibm.rmi.corba.ProxyStub) {
			return false ;
		}
		
		// If the servant type and methodClass are not assignable, a proxy
		// is needed to dispatch the call.
		if (!methodClass.isAssignableFrom(servantClass)) {
			return true ;
		}
		
		// If we have a security manager installed, we want to tunnel all our calls through Java
		// to cause the permission system to be invoked.
		if ( System.getSecurityManager() != null ) {
			return true ;
		}
		
		return false ;
	}
	
	/**
	 * Answers a dynamic proxy, which may be cast to the method's class type.
	 * Answers <code>null</code> if unsuccessful.
	 * 
	 * @param corbaTie The tie to use to conduct this operation.
	 * @return A dynamic proxy, which may be cast to the method's class type.
	 */
	private Object createProxyServant( org.omg.CORBA.Object corbaTie ) {
		Object proxy = null ;
		
		Class tieClass = corbaTie.getClass() ;
		
		// The proxy implements all the interfaces of the tie class.
		Class[] dynamicInterfaces = tieClass.getInterfaces() ;
		
		Object cachedProxy = proxyCache.get(tieClass);
		
		// Only a FutureEntry triggers creation. Any other cached value is returned as it is. If
		// proxy creation fails, the failure is logged and null is returned to the caller.
		if(cachedProxy instanceof Cache.FutureEntry){
			Cache.FutureEntry proxyEntry = (Cache.FutureEntry)cachedProxy;
			
			// Lock on the FutureEntry so that only one thread creates
			// the proxy for this tie class
			synchronized(proxyEntry){
				// The entry is re-read under its lock, so a thread that waited on it reuses the
				// proxy that another thread created.
				cachedProxy = proxyEntry.get();
				
				if(cachedProxy == null){
				
					try{
						// cache the proxy instance for this tie class
						proxy = Proxy.newProxyInstance(tieClass.getClassLoader(), dynamicInterfaces, this) ;
						cachedProxy = proxyEntry.get(proxy);
					}catch(Exception e){
						Trc.ffdc(e,Trc.clz(this),"createProxyServant:982");
					}
				}
			}
		}
		
		proxy = cachedProxy;
		
		if (proxy != null && Trc.isLoggable(512L)){
			Trc.info(512L,"Using proxy with interfaces",proxy.getClass().getInterfaces(),
					Trc.clz(this),"createProxyServant:991");
		}
		
		return proxy ;
	}
	
	/**
	 * Determine if the request must be done locally. Subclasses with
	 * specialized colocation can choose which requests may be executed
	 * locally. This implementation assumes all requests should be executed
	 * locally.
	 * @param self The CORBA object that was targeted for the request.
	 * @param operation Mapped operation name
	 * @return Whether the request must be done locally. 
	 */
	protected boolean runLocal(org.omg.CORBA.Object self, String operation) {
		return true;
	}
	
    /**
     * If there is an object local to this server available, return it.
     * 
     * @return The ServantObject table entry, or null if no local servant is available
     */
	protected synchronized ServantObject getServantObject() {
		// A negative count means the delegate was unexported or has no servant. A fresh wrapper is
		// created per request so that cookie, byProxy and localRequest state is never shared
		// between concurrent calls.
		if(incrementRequestCounter() < 0)
			return null;
		
		return new ServantObjectImpl((ORB)orb, localServant);
	}
	
	/**
	 * Answers the servant object to dispatch requests against.
	 * @param servantObject The mapped servant object.
	 * @param operation That will be invoked against the servant.
     * @return the local servant object associated with this connection 
	 */
	protected Object getLocalServant( ServantObject servantObject, String operation) {
		if (serverDelegate != null) {
		    ((ServantObjectImpl) servantObject).preinvoked = true;
		    ((ServantObjectImpl) servantObject).cookie = serverDelegate.doPreinvoke(
		        servantObject.tie, operation);				    
		}
		return servantObject.servant;
	}
	
	/**
	 * Do the postinvoke on the servant.
	 * @param servantObject A value previously returned from getServantObject()
	 */
	protected void returnLocalServant(ServantObject servantObject) {
        ServantObjectImpl servantImpl = (ServantObjectImpl)servantObject;
        // The count is decremented on the servant object that was captured when the request
        // started, not on the current localServant. This matters when the servant changed in
        // between.
        decrementRequestCounter((ServantObjectImpl) servantImpl.getLocalServantObject());
	
        // preinvoked is set only when getLocalServant ran the server delegate's preinvoke, so
        // doPostinvoke pairs with it and receives the same cookie.
        if (servantImpl.preinvoked) {
            serverDelegate.doPostinvoke(null, null, null, servantImpl.cookie, null);
        }
	}
	
	@Override
	public ClientResponse invoke(final ClientRequest clientRequest) throws RemarshalException {
		return super.invoke(clientRequest);
	}
	
	@Override
	public InputStream invoke(org.omg.CORBA.Object target,
            OutputStream output) throws ApplicationException, RemarshalException
	{
		return super.invoke(target,  output);
	}
	
	@Override
	public OutputStream request(org.omg.CORBA.Object self, String operation,
            boolean responseExpected)
	{	
		return super.request(self, operation, responseExpected);
	}
	
	@Override
	public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation) {
		return super.request(self, operation);
	}
	
	
	@Override
	public ClientRequest createRequest(org.omg.CORBA.Object self, String operation,
            boolean responseExpected)
	{
		return super.createRequest(self, operation, responseExpected);
	}
	
	@Override
	public ClientRequest createRequest(org.omg.CORBA.Object self, String operation,
            boolean responseExpected, org.omg.CORBA.Request request)
	{
		return super.createRequest(self, operation, responseExpected, request);
	}
	
	@Override
	public void setOrb(ORB orb) {
		super.setOrb(orb);
		// The registry is taken from the ORB here only if it was not already set, so a registry
		// set earlier is kept.
		if (registry == null) {
			//super's setOrb is setting ORB
			registry = orb.getSubcontractRegistry() ;
		}
	}
	
	 /**
     * Set up this delegate from the given IOR.
     */
	@Override
	public void unmarshal( IOR myIOR) {

		super.unmarshal(myIOR) ;
	}
    


	public final Object invoke (Object proxy,
	                            Method method,
		                        Object[] args ) throws Throwable {

		Object result = null;
		ServantObject servantObj = orb.getProxyServantInvoke();
		//Capture this here, we will need it later
		boolean isAccessible = method.isAccessible();

		if ( !isAccessible && Trc.isLoggable(512L)) 
			Trc.info(
					512L,
					method.getDeclaringClass().getName() + "." +
						method.getName() + " is not accessible" +
						", typeMismatch=" + servantObj.typeMismatch, Trc.clz(this),"invoke:1084");

		final Object servant = servantObj.getLocalServantObject().servant;
		
		if ( !servantObj.typeMismatch ) {
			try {
				result = AccessController.doPrivileged( new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						// allow invoking a method that is not accessible
						if ( !isAccessible ) method.setAccessible( true ) ;
						return method.invoke ( servant, args ) ;
					}
				});
			} catch ( PrivilegedActionException pex ) {
				// The reflective wrapper is unwrapped so that the caller receives the servant's
				// own exception rather than InvocationTargetException.
				Throwable cause  = pex.getException() ;
				if ( cause instanceof InvocationTargetException ) {
					cause = ((InvocationTargetException)cause).getTargetException() ; 
				}
				throw cause ;
			}
		}
		else {
			
			ClassLoader pl = proxy.getClass().getClassLoader() ;
			ClassLoader tl = servant.getClass().getClassLoader() ;
									
			try {					
				boolean streamable = false ;	
				final String name = method.getName() ;
				Class[] ptypes = method.getParameterTypes() ;
				Class rtype = method.getReturnType() ;	
				final Class[] parms = (ptypes != null ? new Class[ptypes.length] : null) ;			
				if ( ptypes != null ) {						
					for ( int i = 0 ; i < ptypes.length; i++ ) {
						
						Class ctype = ptypes[i] ;						
						if ( ctype.isArray() ) {
							ctype = ctype.getComponentType() ;
						}
						// A primitive array such as int[] keeps its own type because its component
						// is primitive. Other types, including object arrays, are looked up by
						// name in the servant's loader without being initialized.
						parms[i] = (ctype.isPrimitive() 
								? ptypes[i] 
								: Class.forName(ptypes[i].getName(), false, tl ));
						
						if (Streamable.class.isAssignableFrom(ctype) ) {
							streamable = true ;
						}		
					}						
				}
				
				final Method fMethod = (Method) AccessController.doPrivileged ( new PrivilegedExceptionAction() {
														public Object run() throws Exception {	
								Method m = servant.getClass().getMethod(name, parms) ;
							    m.setAccessible( true ) ;
							    return m ;		    
				                    }
								  }
							  );

				Object[] clonedArgs = args ;
				
				// The argument array is copied here so that the copy step works on clonedArgs, and
				// args still holds the caller's own holder objects when results are written back
				// after the call.
				if ( streamable ) {
					
					clonedArgs = new Object[args.length] ;
					System.arraycopy(args, 0, clonedArgs, 0, args.length) ;
						
				}						
				
				final Object[] fArgs = ProxyUtil.copyObjects(clonedArgs, orb, tl,  parms, null) ;				
				
				try {

					result = AccessController.doPrivileged( new PrivilegedExceptionAction() {
								public Object run() throws Exception {
									return fMethod.invoke(servant, fArgs) ;
								}
							}
					 );
				} catch ( PrivilegedActionException pex ) {
					Throwable cause  = pex.getException() ;
					if ( cause instanceof InvocationTargetException ) {
						cause = ((InvocationTargetException)cause).getTargetException() ; 
					}
					throw cause ;
				}	
				
				if ( streamable ) {
					
					Object[] saveargs = new Object[args.length + 1] ;
					
					int i = 0 ;
					
					for ( ; i < args.length; i++ ) {
						if ( args[i] instanceof Streamable) {
							saveargs[i] = clonedArgs[i] ;
						}
						else {
							saveargs[i] = null ;
						}
					}
					
					saveargs[i] = result ;
					
					saveargs = ProxyUtil.copyObjects(saveargs, orb, pl, ptypes, args) ;
					
					for ( i = 0; i < args.length ; i++ ) {							
						if ( saveargs[i] != null ) {
							args[i] = saveargs[i] ;
						}			
					}
					
					result = saveargs[i] ;
				}
				else {
					
					result = ProxyUtil.copyObject(result, orb, pl, rtype) ;
					
				}
						
				
			}
			catch ( Throwable tex ) {

				throw (Throwable)ProxyUtil.copyObject(tex, orb, pl, null) ;
			}
			
		}
	
		return result ;

	}

}
