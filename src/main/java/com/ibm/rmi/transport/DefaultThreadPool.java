package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.Trc;

import java.util.LinkedList;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;

/**
 * The default ThreadPool plugin, sized by the com.ibm.CORBA.ThreadPool.*
 * properties: work goes to an idle thread, else to a new thread while there
 * are fewer than MaximumSize (any number if IsGrowable), else it waits in a
 * queue. A thread idle for InactivityTimeout ms ends while more than
 * MinimumSize threads are left; a timeout below 1 keeps idle threads.
 */
public class DefaultThreadPool implements ThreadPool {
	private static final String CLASS = DefaultThreadPool.class.getName();

	private final LinkedList work = new LinkedList();

	private int minSize = 1;

	private int maxSize = Integer.MAX_VALUE;

	private long timeout = -1;

	private boolean growable = false;

	private int threads = 0;

	private int idle = 0;

	private int created = 0;

	private boolean stopped = false;

	private String name = "ORB.thread.pool";

	public void init(ORB orb) {
		minSize = orb.getThreadPoolMinSize();
		maxSize = orb.getThreadPoolMaxSize();
		timeout = orb.getThreadPoolTimeOut();
		growable = orb.getThreadPoolIsGrowable();
		name = "ORB.thread.pool:" + orb.getORBId();
		if (Trc.isLoggable(1024L))
			Trc.info(1024L, "min=" + minSize + " max=" + maxSize, " timeout=" + timeout,
					" growable=" + growable, CLASS, "init");
	}

	public synchronized void execute(Runnable r) {
		if (stopped)
			throw new BAD_INV_ORDER("ThreadPool has been cleaned up", 0,
					CompletionStatus.COMPLETED_NO);
		work.addLast(r);
		if (idle > work.size() - 1)
			notify();
		else if (threads < maxSize || growable)
			startThread();
	}

	public synchronized void cleanup() {
		stopped = true;
		work.clear();
		notifyAll();
	}

	private void startThread() {
		threads++;
		Thread t = new Thread(new Runnable() {
			public void run() {
				work();
			}
		}, name + ":" + (created++));
		t.setDaemon(true);
		t.start();
	}

	private void work() {
		Runnable r;
		while ((r = next()) != null) {
			try {
				r.run();
			} catch (Throwable t) {
				Trc.ffdc("Work failed on a pool thread", t, CLASS, "work");
			}
		}
	}

	/** The next work, or null when this thread is to end. */
	private synchronized Runnable next() {
		long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
		while (!stopped && work.isEmpty()) {
			long wait = deadline == 0 ? 0 : deadline - System.currentTimeMillis();
			if (deadline != 0 && wait <= 0 && threads > minSize)
				break;
			idle++;
			try {
				wait(wait <= 0 ? timeout > 0 ? timeout : 0 : wait);
			} catch (InterruptedException e) {
				// only cleanup ends the pool
			}
			idle--;
		}
		if (stopped || work.isEmpty()) {
			threads--;
			return null;
		}
		return (Runnable) work.removeFirst();
	}
}
