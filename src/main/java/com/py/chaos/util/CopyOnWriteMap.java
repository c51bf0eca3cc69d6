/*
 * A map that can share its backing HashMap with another holder and copies it on the first write
 * after the shared flag is set. put and the entry iterator's remove both replace map with a
 * private copy and clear shared before changing it. Every iterator checks that map is still the
 * instance it started on.
 */
package com.py.chaos.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CopyOnWriteMap<K, V> extends AbstractMap<K, V> {
    /**
     * Set by outside code when the current map instance is handed to another owner, and cleared by
     * the first copying write.
     */
    public boolean shared;
    /**
     * Other AbstractMap mutators such as remove(key) and clear() go through the entry iterator, so
     * they copy too.
     */
    public Map<K, V> map = new HashMap<>();

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new EntrySet();
    }

    @Override
    public V put(K key, V value) {
        if (shared) {
            map = new HashMap<>(map);
            shared = false;
        }
        return map.put(key, value);
    }

    class EntrySet extends AbstractSet<Entry<K, V>> {
        class EntryIterator implements Iterator<Entry<K, V>> {
            /**
             * The iterator captures the map instance at creation. If a put copies the map
             * meanwhile, the next call throws ConcurrentModificationException.
             */
            private Iterator<Entry<K, V>> delegate = map.entrySet().iterator();
            private Map<K, V> expectedMap = map;
            private Entry<K, V> lastEntry = null;

            private void checkModification() {
                if (map != expectedMap) {
                    throw new ConcurrentModificationException();
                }
            }

            @Override
            public Entry<K, V> next() {
                checkModification();
                lastEntry = delegate.next();
                return lastEntry;
            }

            @Override
            public boolean hasNext() {
                checkModification();
                return delegate.hasNext();
            }

            @Override
            public void remove() {
                checkModification();
                if (lastEntry == null) {
                    throw new IllegalStateException();
                }
                // After copying, a fresh iterator is advanced to the entry equal to the last one
                // returned, so delegate.remove() deletes from the copy and this iterator keeps
                // working on it. The loop ends because that entry was just copied into the new
                // map.
                if (shared) {
                    map = new HashMap<>(map);
                    expectedMap = map;
                    delegate = map.entrySet().iterator();

                    while (true) {
                        if (lastEntry.equals(delegate.next())) {
                            break;
                        }
                    }
                    shared = false;
                }
                delegate.remove();
                lastEntry = null;
            }
        }

        @Override
        public Iterator<Entry<K, V>> iterator() {
            return new EntryIterator();
        }

        @Override
        public int size() {
            return map.size();
        }
    }
}
