/*
 * Wraps a TreeSet in natural element order, exposing queries and navigation publicly while adding,
 * removing and clearing stay protected for subclasses. Mutators and indexOf synchronize on the
 * wrapper instance, and positional access turns the sorted order into indexes.
 */
package com.lanvalio.appkit.core.collect;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * ManagedTreeSet is a specialized version of SortedSet. Selectively expose the common operations
 * available on a TreeSet.
 * This class is not intended to be used directly but be extended and wrapped by specifically needed methods.
 */
public class ManagedTreeSet<T> implements Iterable<T> {

    protected final TreeSet<T> mSet;

    public ManagedTreeSet() {
        // No comparator is given, so elements must be mutually comparable or adding them throws
        // ClassCastException.
        mSet = new TreeSet<>();
    }

    protected synchronized boolean addAll(Collection<T> c) {
        return mSet.addAll(c);
    }

    protected synchronized boolean add(T t) {
        return mSet.add(t);
    }

    /**
     * Walks the set in ascending order, so get(0) equals first(); a position outside 0 to size()-1
     * throws IndexOutOfBoundsException.
     */
    public T get(int location) {
        return Iterables.get(mSet, location);
    }

    /**
     * Returns the ascending position of the first element equal to o, or -1 when none matches;
     * matching uses equals, not the ordering.
     */
    public int indexOf(final T o) {
        synchronized (this) {
            return Iterables.indexOf(mSet, new Predicate<T>() {
                @Override
                public boolean apply(T input) {
                    return o.equals(input);
                }
            });
        }
    }

    /**
     * first() and last() throw NoSuchElementException on an empty set, while higher, lower, floor
     * and ceiling return null when no element qualifies.
     */
    public T first() {
        return mSet.first();
    }

    public T last() {
        return mSet.last();
    }

    public T higher(T t) {
        return mSet.higher(t);
    }

    public T lower(T t) {
        return mSet.lower(t);
    }

    public T floor(T t) {
        return mSet.floor(t);
    }

    public T ceiling(T t) {
        return mSet.ceiling(t);
    }

    protected synchronized void clear() {
        mSet.clear();
    }

    protected synchronized boolean remove(T t) {
        return mSet.remove(t);
    }

    public boolean isEmpty() {
        return mSet.isEmpty();
    }

    public int size() {
        return mSet.size();
    }

    public boolean contains(T t) {
        return mSet.contains(t);
    }

    public boolean containsAll(Collection<T> c) {
        return mSet.containsAll(c);
    }

    @Override
    public Iterator<T> iterator() {
        return mSet.iterator();
    }

    @Override
    public String toString() {
        return mSet.toString();
    }
}
