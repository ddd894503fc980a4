package com.lanvalio.appkit.core.collect;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A wrapper around a synchronized {@link LinkedHashSet}, built to manage collection
 * we want to add to the set.
 *
 * @param <T> the type of the collection.
 */
public class ManagedLinkedHashSet<T> implements Iterable<T> {
    /**
     * Inner set that contains data of a collection.
     */
    protected final Set<T> mSet;

    /**
     * Main constructor of ManagedLinkedHashSet class. Initialization of inner set
     * with synchronized linked hash set.
     */
    public ManagedLinkedHashSet() {
        // Each call on mSet takes the set's own lock. The synchronized mutators also lock this
        // object, a separate monitor.
        mSet = Collections.synchronizedSet(new LinkedHashSet<T>());
    }

    /**
     * Adds all the elements contained in {@link java.util.Collection}.
     *
     * @param collection the collection containing elements we want to add.
     * @return true if one of the element was added.
     */
    protected synchronized boolean addAll(Collection<T> collection) {
        // A null collection throws NullPointerException. Elements already present are skipped and
        // keep their original position.
        return mSet.addAll(collection);
    }

    /**
     * Adds an element data to inner set.
     *
     * @param object the object to add to {@link ManagedLinkedHashSet}.
     * @return true if the element was added.
     */
    protected synchronized boolean add(T object) {
        // Re-adding an existing element returns false and does not move it to the end.
        return mSet.add(object);
    }

    /**
     * Returns the data of {@link ManagedLinkedHashSet} corresponding to
     * index provided.
     *
     * @param index the index of data we want to retrieve.
     * @return the data corresponding to the index.
     */
    public T get(int index) {
        synchronized (mSet) {
            // The index follows insertion order and is reached by walking the set, which is O(n).
            // An out-of-range index throws IndexOutOfBoundsException.
            return Iterables.get(mSet, index);
        }
    }

    /**
     * Returns the index of the data provided.
     *
     * @param toFind the data we want to find with his index.
     * @return the index corresponding to the data, -1 if not found.
     */
    public int indexOf(final T toFind) {
        synchronized (mSet) {
            // toFind must not be null when the set is non-empty. The scan is linear and returns -1
            // on a miss, and the result agrees with get() while the set is unchanged.
            return Iterables.indexOf(mSet, new Predicate<T>() {
                @Override
                public boolean apply(T input) {
                    return toFind.equals(input);
                }
            });
        }
    }

    /**
     * Returns true if the inner set is empty.
     *
     * @return true if the inner set is empty.
     */
    public boolean isEmpty() {
        return mSet.isEmpty();
    }

    /**
     * Returns the length of the inner set.
     *
     * @return the length of the inner set.
     */
    public int size() {
        return mSet.size();
    }

    /**
     * Removes all collection from the set.
     */
    protected synchronized void clear() {
        mSet.clear();
    }

    /**
     * Returns true if the set contains the data provided.
     *
     * @param o the data we want to know if the set contains.
     * @return true if the set contains the data.
     */
    public boolean contains(T o) {
        return mSet.contains(o);
    }

    /**
     * Returns true if the set contains all data contained in the
     * {@link java.util.Collection} provided.
     *
     * @param collection the collection we want to find in the set.
     * @return true if the set contains all the collection.
     */
    public boolean containsAll(Collection<T> collection) {
        return mSet.containsAll(collection);
    }

    /**
     * Removes the data contained in the set.
     *
     * @param o the object we want to remove.
     * @return true if the object is found and deleted.
     */
    protected synchronized boolean remove(T o) {
        return mSet.remove(o);
    }

    @Override
    public Iterator<T> iterator() {
        // The iterator takes no lock. Hold synchronized(mSet) around the whole loop when other
        // threads may modify the set.
        return mSet.iterator();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return mSet.toString();
    }
}
