/*
 * Wraps a synchronized TreeMultimap so each key maps to a sorted set of values, with keys and
 * values both in natural order. Mutating and view methods are protected for subclasses to expose
 * as needed, while read-only queries and iteration are public. Iteration and positional lookup
 * walk all values grouped by ascending key, ascending within each key.
 */
package com.lanvalio.appkit.core.collect;

import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Multiset;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * ManagedSortedSetMultimap is a specialized version of Multimap. Selectively expose the common operations
 * available on a TreeMultmap.
 * This class is not intended to be used directly but be extended and wrapped by specifically needed methods.
 */
public class ManagedSortedSetMultimap<K extends Comparable, V extends Comparable> implements Iterable<V> {

    /**
     * Built once in the constructor and shared by every method; subclasses may read it directly.
     */
    protected final SortedSetMultimap<K, V> mMultimap;

    public ManagedSortedSetMultimap() {
        // The synchronized wrapper makes each single call on the multimap atomic across threads.
        mMultimap = Multimaps.synchronizedSortedSetMultimap(TreeMultimap.<K, V>create());
    }

    protected Map<K, Collection<V>> asMap() {
        return mMultimap.asMap();
    }

    protected void clear() {
        mMultimap.clear();
    }

    protected Set<Map.Entry<K, V>> entries() {
        return mMultimap.entries();
    }

    protected SortedSet<V> get(K key) {
        return mMultimap.get(key);
    }

    protected Multiset<K> keys() {
        return mMultimap.keys();
    }

    protected Set<K> keySet() {
        return mMultimap.keySet();
    }

    /**
     * Returns false when this key-value pair is already present, since each key holds a set.
     */
    protected boolean put(K key, V value) {
        return mMultimap.put(key, value);
    }

    protected boolean putAll(K key, Iterable<? extends V> iterable) {
        return mMultimap.putAll(key, iterable);
    }

    protected boolean putAll(Multimap<? extends K, ? extends V> multimap) {
        return mMultimap.putAll(multimap);
    }

    protected boolean remove(Object key, Object value) {
        return mMultimap.remove(key, value);
    }

    protected SortedSet<V> removeAll(Object key) {
        return mMultimap.removeAll(key);
    }

    protected SortedSet<V> replaceValues(K key, Iterable<? extends V> values) {
        return mMultimap.replaceValues(key, values);
    }

    protected Collection<V> values() {
        return mMultimap.values();
    }


    @Override
    public Iterator<V> iterator() {
        // A value stored under two keys is yielded twice, once per key.
        return mMultimap.values().iterator();
    }

    public boolean containsValue(Object value) {
        return mMultimap.containsValue(value);
    }

    public boolean containsEntry(Object key, Object value) {
        return mMultimap.containsEntry(key, value);
    }

    public boolean containsKey(Object key) {
        return mMultimap.containsKey(key);
    }

    public boolean isEmpty() {
        return mMultimap.isEmpty();
    }

    public int size() {
        return mMultimap.size();
    }

    public boolean contains(Object o) {
        return mMultimap.containsValue(o);
    }

    /**
     * Counts through values() in iteration order, so cost grows with location; with a→{1,3} and
     * b→{2}, location 2 gives 2. Out-of-range locations make Iterables.get throw
     * IndexOutOfBoundsException.
     */
    public V get(int location) {
        return Iterables.get(values(), location);
    }

}
