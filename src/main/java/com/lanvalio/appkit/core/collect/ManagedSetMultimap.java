package com.lanvalio.appkit.core.collect;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Multiset;
import com.google.common.collect.SetMultimap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A wrapper around a synchronized {@link HashMultimap}, built to manage {@link SetMultimap}
 * we want to add to the set.
 *
 * @param <K> the key type.
 * @param <V> the value type.
 */

public class ManagedSetMultimap<K, V> implements Iterable<V>  {

    /**
     * Inner multimap that contains data of a collection.
     */
    protected final SetMultimap<K, V> mMultimap;

    /**
     * Main constructor of {@link ManagedSetMultimap} class. Initialization of inner multimap
     * with synchronized set multimap.
     */
    public ManagedSetMultimap() {
        // HashMultimap stores each key-value pair once and keeps no order. Views from asMap(),
        // entries(), get(), keys(), keySet() and values() are live and must be iterated while
        // synchronized on mMultimap.
        mMultimap = Multimaps.synchronizedSetMultimap(HashMultimap.<K, V>create());
    }

    /**
     * Convert a {@link SetMultimap} to a java.util.Map.
     *
     * @return the corresponding map.
     * @see SetMultimap#asMap()
     */
    protected Map<K, Collection<V>> asMap() {
        return mMultimap.asMap();
    }

    /**
     * Delete all elements contained into the {@link ManagedSetMultimap}.
     */
    protected void clear() {
        mMultimap.clear();
    }

    public boolean containsValue(Object value) {
        return mMultimap.containsValue(value);
    }

    public boolean containsEntry(Object key, Object value) {
        return mMultimap.containsEntry(key, value);
    }

    /**
     * Returns a set of all key-value pairs.
     *
     * @return a set depicting element couples.
     */
    protected Set<Map.Entry<K, V>> entries() {
        return mMultimap.entries();
    }

    /**
     * Returns the corresponding set to the key provided.
     *
     * @param key the key to use to find the value.
     * @return the set corresponding to the key provided.
     * @see SetMultimap#get(Object)
     */
    protected Set<V> get(K key) {
        // Returns a live set. For an absent key it is empty, and adding to it inserts entries into
        // the multimap.
        return mMultimap.get(key);
    }

    public boolean containsKey(Object key) {
        return mMultimap.containsKey(key);
    }

    protected Multiset<K> keys() {
        return mMultimap.keys();
    }

    protected Set<K> keySet() {
        return mMultimap.keySet();
    }

    protected boolean put(K key, V value) {
        // Returns false when the same pair is already present; the multimap is then unchanged.
        return mMultimap.put(key, value);
    }

    protected boolean putAll(K key, Iterable<? extends V> values) {
        return mMultimap.putAll(key, values);
    }

    protected boolean putAll(Multimap<? extends K, ? extends V> multimap) {
        return mMultimap.putAll(multimap);
    }

    protected boolean remove(Object key, Object value) {
        return mMultimap.remove(key, value);
    }

    /**
     * Removes all values to the given key.
     *
     * @param key the main key of the map.
     * @return the removed values.
     * @see SetMultimap#removeAll(Object)
     */
    protected Set<V> removeAll(Object key) {
        // An absent key yields an empty set, not null.
        return mMultimap.removeAll(key);
    }

    /**
     * Replaces all values for a given key by the
     * {@link java.lang.Iterable} object provided.
     *
     * @param key    the main key of the map.
     * @param values the new list of values.
     * @return the old removed values.
     * @see SetMultimap#replaceValues(Object, Iterable)
     */
    protected Set<V> replaceValues(K key, Iterable<? extends V> values) {
        // Duplicates among the new values collapse into one entry.
        return mMultimap.replaceValues(key, values);
    }

    public boolean isEmpty() {
        return mMultimap.isEmpty();
    }

    public int size() {
        return mMultimap.size();
    }

    protected Collection<V> values() {
        return mMultimap.values();
    }

    public boolean contains(Object o) {
        return mMultimap.containsValue(o);
    }

    public V get(int location) {
        // There is no defined order, so an index is only meaningful while the map is unchanged.
        // The walk is O(n), and an out-of-range index throws IndexOutOfBoundsException.
        return Iterables.get(values(), location);
    }

    @Override
    public Iterator<V> iterator() {
        // The iterator takes no lock. Hold synchronized(mMultimap) for the whole loop when other
        // threads may modify the map.
        return mMultimap.values().iterator();
    }
}
