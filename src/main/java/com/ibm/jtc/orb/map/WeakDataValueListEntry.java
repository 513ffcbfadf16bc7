package com.ibm.jtc.orb.map;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * A list entry that holds its referent weakly and is queued when the referent is collected.
 */
public class WeakDataValueListEntry extends WeakReference implements DataValueListEntry, Value {
    private final Reference key;

    private final Object data;

    private final DataValueListEntry next;

    public WeakDataValueListEntry(Reference key, Object data, DataValueListEntry next, Object referent,
            ReferenceQueue queue) {
        super(referent, queue);
        this.key = key;
        this.data = data;
        this.next = next;
    }

    public DataValueListEntry getNext() {
        return next;
    }

    public Object getData() {
        return data;
    }

    public Object getKey() {
        return key;
    }

    /** Drops the entries whose referent is gone from the list held under key. */
    public Object remove(Map map, Object mapKey) {
        if (mapKey == null)
            return null;
        DataValueListEntry kept = null;
        for (DataValueListEntry e = (DataValueListEntry) map.get(mapKey); e != null; e = e.getNext()) {
            WeakDataValueListEntry w = (WeakDataValueListEntry) e;
            if (w.get() != null)
                kept = new WeakDataValueListEntry(key, w.data, kept, w.get(), null);
        }
        return kept == null ? map.remove(mapKey) : map.put(mapKey, kept);
    }
}
