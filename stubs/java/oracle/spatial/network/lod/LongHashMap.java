/* Stand-in for the network analysis library (see README, "Stand-ins"): hash map with primitive
 * long keys. */
package oracle.spatial.network.lod;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Hash map from primitive long keys to values, with chained buckets.
 */
public class LongHashMap<V> {

    private static final class Entry<V> {
        final long key;
        V value;
        Entry<V> next;

        Entry(long key, V value, Entry<V> next) {
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }

    private Entry<V>[] table;
    private final float loadFactor;
    private int size;

    public LongHashMap() {
        this(16, 0.75f);
    }

    public LongHashMap(int initialCapacity) {
        this(initialCapacity, 0.75f);
    }

    @SuppressWarnings("unchecked")
    public LongHashMap(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0 || !(loadFactor > 0)) {
            throw new IllegalArgumentException("capacity " + initialCapacity + ", load factor " + loadFactor);
        }
        this.loadFactor = loadFactor;
        this.table = (Entry<V>[]) new Entry[Math.max(1, initialCapacity)];
    }

    private int index(long key, int length) {
        int h = (int) (key ^ (key >>> 32));
        return (h & 0x7fffffff) % length;
    }

    private Entry<V> find(long key) {
        for (Entry<V> e = table[index(key, table.length)]; e != null; e = e.next) {
            if (e.key == key) {
                return e;
            }
        }
        return null;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean containsKey(long key) {
        return find(key) != null;
    }

    public V get(long key) {
        Entry<V> e = find(key);
        return e == null ? null : e.value;
    }

    /**
     * Maps the key to the value and returns the value it replaced, or null.
     */
    @SuppressWarnings("unchecked")
    public V put(long key, V value) {
        Entry<V> e = find(key);
        if (e != null) {
            V old = e.value;
            e.value = value;
            return old;
        }
        if (size + 1 > table.length * loadFactor) {
            Entry<V>[] bigger = (Entry<V>[]) new Entry[table.length * 2 + 1];
            for (Entry<V> head : table) {
                for (Entry<V> f = head; f != null;) {
                    Entry<V> next = f.next;
                    int i = index(f.key, bigger.length);
                    f.next = bigger[i];
                    bigger[i] = f;
                    f = next;
                }
            }
            table = bigger;
        }
        int i = index(key, table.length);
        table[i] = new Entry<V>(key, value, table[i]);
        size++;
        return null;
    }

    /**
     * Removes the key and returns the value it had, or null.
     */
    public V remove(long key) {
        int i = index(key, table.length);
        for (Entry<V> e = table[i], prev = null; e != null; prev = e, e = e.next) {
            if (e.key == key) {
                if (prev == null) {
                    table[i] = e.next;
                } else {
                    prev.next = e.next;
                }
                size--;
                return e.value;
            }
        }
        return null;
    }

    public void clear() {
        java.util.Arrays.fill(table, null);
        size = 0;
    }

    /**
     * The keys, in no particular order.
     */
    public long[] keys() {
        long[] keys = new long[size];
        int n = 0;
        for (Entry<V> head : table) {
            for (Entry<V> e = head; e != null; e = e.next) {
                keys[n++] = e.key;
            }
        }
        return keys;
    }

    /**
     * Iterates over the values, in no particular order; the map must not change meanwhile.
     */
    public Iterator<V> valuesIterator() {
        return new Iterator<V>() {
            private int bucket = 0;
            private Entry<V> next = advance(null);

            private Entry<V> advance(Entry<V> e) {
                if (e != null && e.next != null) {
                    return e.next;
                }
                while (bucket < table.length) {
                    Entry<V> head = table[bucket++];
                    if (head != null) {
                        return head;
                    }
                }
                return null;
            }

            public boolean hasNext() {
                return next != null;
            }

            public V next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                Entry<V> e = next;
                next = advance(e);
                return e.value;
            }
        };
    }
}
