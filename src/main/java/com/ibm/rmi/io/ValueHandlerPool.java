package com.ibm.rmi.io;

import java.util.ArrayList;

/**
 * A small pool of value handlers, so a stream that reads values borrows one instead of making one
 * per value.
 */
public final class ValueHandlerPool {
    private static final ArrayList pool = new ArrayList();

    private ValueHandlerPool() {
    }

    public static synchronized ValueHandlerImpl getValueHandler() {
        int n = pool.size();
        return n == 0 ? new ValueHandlerImpl() : (ValueHandlerImpl) pool.remove(n - 1);
    }

    public static synchronized void returnValueHandler(ValueHandlerImpl vh) {
        if (pool.size() < 16)
            pool.add(vh);
    }
}
