/*
 * Presents a LongHashMap, keyed by primitive long, as a java.util.Map<Long, V> by unboxing Object
 * or Long keys and delegating to the parent's long-keyed methods. The entrySet, keySet and values
 * views are built as new HashSets from the parent's keys or values on each call, so changes made
 * through them do not reach the table.
 */
package oracle.spatial.network.nfe.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.spatial.network.lod.LongHashMap;

public class LongHashTable<V> extends LongHashMap<V> implements Map<Long, V> {

    /**
     * Snapshot entry used by entrySet; setValue changes only this object, not the table, and
     * returns the value just set.
     */
    protected class LongEntry<V> implements Entry<Long, V> {
        private V value = null;
        private long key = 0L;

        protected LongEntry(long key) {
            this.key = key;
        }

        public V setValue(V value) {
            this.value = value;
            return value;
        }

        public V getValue() {
            return value;
        }

        public Long getKey() {
            return Long.valueOf(key);
        }
    }

    public LongHashTable(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);

    }

    public LongHashTable(int initialCapacity) {
        super(initialCapacity);
    }

    public LongHashTable() {
    }

    /**
     * The key is cast to Long and unboxed, so a non-Long key raises ClassCastException and a null
     * key raises NullPointerException; get and remove behave the same way.
     */
    public boolean containsKey(Object key) {
        return super.containsKey(((Long) key).longValue());
    }

    public boolean containsValue(Object value) {
        return false;
    }

    public Set<Entry<Long, V>> entrySet() {
        long[] keys = super.keys();
        // Each entry copies the value held at the time of the call, so later puts are not
        // reflected in the returned set.
        Set<Entry<Long, V>> entryset = new HashSet<Entry<Long, V>>(keys.length);
        for (long key : keys) {
            Entry<Long, V> entry = new LongEntry<V>(key);
            entry.setValue(super.get(key));
            entryset.add(entry);
        }
        return entryset;
    }

    @SuppressWarnings("unchecked")
    public V get(Object key) {
        return super.get(((Long) key).longValue());
    }

    public Set<Long> keySet() {
        long[] keys = super.keys();
        Set<Long> keyset = new HashSet<Long>(keys.length);
        for (long key : keys) {
            keyset.add(key);
        }
        return keyset;
    }

    /**
     * The Long key is auto-unboxed into the parent's long-keyed put.
     */
    public V put(Long key, V value) {
        return super.put(key, value);
    }

    public void putAll(Map<? extends Long, ? extends V> map) {
        for (Entry<? extends Long, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        return super.remove(((Long) key).longValue());
    }

    @SuppressWarnings("unchecked")
    public Collection<V> values() {
        // Values are gathered into a HashSet, so equal values stored under different keys appear
        // only once in the result.
        Set<V> values = new HashSet<V>();
        Iterator it = super.valuesIterator();
        while (it.hasNext()) {
            values.add((V) it.next());
        }
        return values;
    }    
}
