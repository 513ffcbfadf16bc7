package com.ibm.rmi.pi;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * PICurrent: a table of slots per thread. The number of slots is fixed by the
 * ORBInitializers (allocate_slot_id) when initialisation completes. Request
 * scopes take a copy of the thread's table (see snapshot/swap).
 */
public class CurrentImpl extends LocalObject implements Current {

    private final org.omg.CORBA.ORB orb;

    private int slotCount;

    private final ThreadLocal slots = new ThreadLocal();

    public CurrentImpl(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    void setSlotCount(int count) {
        slotCount = count;
    }

    public Any get_slot(int id) throws InvalidSlot {
        return getSlot(table(), id);
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        setSlot(table(), id, data);
    }

    /** Reads a slot of a table; an unset slot is an Any of tk_null. */
    Any getSlot(Any[] table, int id) throws InvalidSlot {
        check(id);
        Any value = table[id];
        return value == null ? orb.create_any() : value;
    }

    void setSlot(Any[] table, int id, Any data) throws InvalidSlot {
        check(id);
        table[id] = data;
    }

    private void check(int id) throws InvalidSlot {
        if (id < 0 || id >= slotCount)
            throw new InvalidSlot("slot " + id + " of " + slotCount);
    }

    /** The calling thread's table, created on first use (again if made during init). */
    private Any[] table() {
        Any[] table = (Any[]) slots.get();
        if (table == null || table.length < slotCount)
            slots.set(table = emptyTable());
        return table;
    }

    /** A copy of the calling thread's table, for a request scope. */
    Any[] snapshot() {
        return table().clone();
    }

    /** An empty table for a server request scope. */
    Any[] emptyTable() {
        return new Any[slotCount];
    }

    /** Makes table the calling thread's table and returns the previous one. */
    Any[] swap(Any[] table) {
        Any[] previous = (Any[]) slots.get();
        slots.set(table);
        return previous;
    }
}
