package com.ibm.jtc.orb.map;

import java.lang.ref.SoftReference;
import java.util.Map;

/**
 * The cache kinds.
 */
public final class CacheFactories {

	/** Caches holding their values softly: the collector may drop a value under memory pressure. */
	public static final CacheFactory SOFT = new CacheFactory() {
		public Cache create(MapFactory maps) {
			return new SoftCache(maps.create());
		}
	};

	private CacheFactories() {
	}

	private static final class SoftCache implements Cache {

		private final Map map;

		SoftCache(Map map) {
			this.map = map;
		}

		public synchronized Object get(Object key) {
			Entry entry = (Entry) map.get(key);
			if (entry == null) {
				entry = new Entry();
				map.put(key, entry);
			}
			// An entry whose value was never stored or has been collected is handed out
			// for the caller to fill.
			Object value = entry.get();
			return value != null ? value : entry;
		}
	}

	private static final class Entry implements Cache.FutureEntry {

		private SoftReference ref;

		public synchronized Object get() {
			return ref == null ? null : ref.get();
		}

		public synchronized Object get(Object value) {
			Object held = get();
			if (held == null && value != null) {
				ref = new SoftReference(value);
				held = value;
			}
			return held;
		}
	}
}
