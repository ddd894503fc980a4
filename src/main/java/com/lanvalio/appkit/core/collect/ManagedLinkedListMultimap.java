package com.lanvalio.appkit.core.collect;

import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Multiset;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A wrapper around a synchronized {@link LinkedListMultimap}, built to manage {@link ListMultimap}
 * we want to add to the set.
 *
 * @param <K> the key type.
 * @param <V> the value type.
 */
public class ManagedLinkedListMultimap<K, V> implements Iterable<V> {
    /**
     * Inner multimap that contains data of a collection.
     */
    protected final ListMultimap<K, V> mMultimap;

    /**
     * Main constructor of {@link ManagedLinkedListMultimap} class. Initialization of inner multimap
     * with synchronized linked list multimap.
     */
    public ManagedLinkedListMultimap() {
        // LinkedListMultimap keeps insertion order across all entries, so values(), iterator() and
        // get(int) follow the order of put() calls. Views returned by asMap(), entries(), get(),
        // keys(), keySet() and values() are live and must be iterated while synchronized on
        // mMultimap.
        mMultimap = Multimaps.synchronizedListMultimap(LinkedListMultimap.<K, V>create());
    }

    /**
     * Convert a {@link ListMultimap} to a java.util.Map.
     *
     * @return the corresponding map.
     * @see ListMultimap#asMap()
     */
    protected Map<K, Collection<V>> asMap() {
        return mMultimap.asMap();
    }

    /**
     * Delete all elements contained into the {@link ManagedLinkedListMultimap}.
     */
    protected void clear() {
        mMultimap.clear();
    }

    public boolean containsValue(V value) {
        return mMultimap.containsValue(value);
    }

    public boolean containsEntry(K key, V value) {
        return mMultimap.containsEntry(key, value);
    }

    /**
     * Returns a collection of all key-value pairs.
     *
     * @return a collection depicting element couples.
     */
    protected Collection<Map.Entry<K, V>> entries() {
        return mMultimap.entries();
    }

    /**
     * Returns the corresponding list to the key provided.
     *
     * @param key the key to use to find the value.
     * @return the list corresponding to the key provided.
     * @see ListMultimap#get(Object)
     */
    protected List<V> get(K key) {
        // Returns a live list. For an absent key it is empty, and adding to it inserts entries
        // into the multimap.
        return mMultimap.get(key);
    }

    public boolean containsKey(K key) {
        return mMultimap.containsKey(key);
    }

    protected Multiset<K> keys() {
        return mMultimap.keys();
    }

    protected Set<K> keySet() {
        return mMultimap.keySet();
    }

    protected boolean put(K key, V value) {
        // A list multimap accepts duplicate pairs, so this always returns true.
        return mMultimap.put(key, value);
    }

    protected boolean putAll(K key, Iterable<? extends V> values) {
        return mMultimap.putAll(key, values);
    }

    protected boolean putAll(Multimap<? extends K, ? extends V> multimap) {
        return mMultimap.putAll(multimap);
    }

    protected boolean remove(K key, V value) {
        return mMultimap.remove(key, value);
    }

    /**
     * Removes all values to the given key.
     *
     * @param key the main key of the map.
     * @return the removed values.
     * @see ListMultimap#removeAll(Object)
     */
    protected List<V> removeAll(K key) {
        // An absent key yields an empty list, not null.
        return mMultimap.removeAll(key);
    }

    /**
     * Replaces all values for a given key by the
     * {@link java.lang.Iterable} object provided.
     *
     * @param key    the main key of the map.
     * @param values the new list of values.
     * @return the old removed values.
     * @see ListMultimap#replaceValues(Object, Iterable)
     */
    protected List<V> replaceValues(K key, Iterable<? extends V> values) {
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

    public boolean contains(V o) {
        return mMultimap.containsValue(o);
    }

    public V get(int location) {
        // The index follows global insertion order, not grouping by key. The walk is O(n) and
        // holds the lock on mMultimap across the whole traversal. An out-of-range index throws
        // IndexOutOfBoundsException.
        synchronized (mMultimap) {
            return Iterables.get(values(), location);
        }
    }

    @Override
    public Iterator<V> iterator() {
        // The iterator takes no lock. Hold synchronized(mMultimap) for the whole loop when other
        // threads may modify the map.
        return mMultimap.values().iterator();
    }

}
