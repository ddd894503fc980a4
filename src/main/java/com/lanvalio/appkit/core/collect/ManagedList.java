package com.lanvalio.appkit.core.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A wrapper around a synchronized {@link java.util.ArrayList}, built to manage collection
 * we want to add to the list.
 *
 * @param <T> the type of the collection.
 */

public abstract class ManagedList<T> implements Iterable<T> {
    /**
     * Inner list that contains data of a collection.
     */
    protected final List<T> mList;

    /**
     * Main constructor of {@link ManagedList} class. Initialization of inner list
     * with synchronized array list.
     */
    public ManagedList() {
        // Each call on mList takes the list's own lock. The synchronized mutators also lock this
        // object, a separate monitor.
        mList = Collections.synchronizedList(new ArrayList<T>());
    }

    /**
     * Adds all the element contained by a collection to end of {@link ManagedList}.
     *
     * @param collection the collection we want from which we want to get elements.
     */
    protected synchronized void addAll(Collection<T> collection) {
        // Unlike the indexed overload, this overload does not report whether the list changed.
        mList.addAll(collection);
    }

    /**
     * Adds all the element contained by a collection to {@link ManagedList}
     * at specify location provided.
     *
     * @param index the location where we want to add the list.
     * @param data  the list we want to add.
     * @return true if the list changed.
     */
    protected synchronized boolean addAll(int index, Collection<T> data) {
        // index may range from 0 to size() inclusive. Anything else throws
        // IndexOutOfBoundsException.
        return mList.addAll(index, data);
    }

    /**
     * Adds an element data to inner list.
     *
     * @param object the object to add to {@link ManagedList}.
     * @return true if the element was added.
     */
    protected synchronized boolean add(T object) {
        // Lists accept duplicates, so this always returns true.
        return mList.add(object);
    }

    /**
     * Delete all the elements contains into mList.
     */
    protected synchronized void clear() {
        mList.clear();
    }

    /**
     * Returns the index of the object provided.
     *
     * @param object the object we want to know the index.
     * @return the index of the object specify.
     */
    public int indexOf(T object) {
        // Returns the first matching position, or -1 when the object is absent.
        return mList.indexOf(object);
    }

    /**
     * Returns the object from mList at location provided.
     *
     * @param location the index of object we want to retrieve.
     * @return the object at the location specified.
     */
    public T get(int location) {
        // An index outside 0 to size() - 1 throws IndexOutOfBoundsException.
        return mList.get(location);
    }

    /**
     * Return true if the {@link ManagedList} contains the object provided.
     *
     * @param object the object we want to found is the list.
     * @return true if the list contains the object.
     */
    public boolean contains(T object) {
        return mList.contains(object);
    }

    /**
     * Returns the number of elements contains in mList.
     *
     * @return the number of elements in mList.
     */
    public int size() {
        return mList.size();
    }

    /**
     * Removes the first object found equal to the object specify.
     *
     * @param object the object to remove.
     * @return true if the object has been found.
     */
    protected synchronized boolean remove(T object) {
        // With T = Integer, passing a plain int selects remove(int location) instead of this
        // method.
        return mList.remove(object);
    }

    /**
     * Removes the object at location provided.
     *
     * @param location the location of the object to delete.
     * @return the removed object field.
     */
    protected synchronized T remove(int location) {
        // Later elements shift down by one, so indexes obtained earlier become stale.
        return mList.remove(location);
    }

    /**
     * Replaces the element at the specified location in this
     * {@link ManagedList} with the specified element.
     *
     * @param location index of the element to replace.
     * @param object   the new element to be stored at the specified position.
     * @return the element previously at the specified position.
     */
    protected synchronized T set(int location, T object) {
        return mList.set(location, object);
    }

    /**
     * Returns true if {@link ManagedList} is empty.
     *
     * @return true if it's empty.
     */
    public boolean isEmpty() {
        return mList.isEmpty();
    }

    /** {@inheritDoc} */
    @Override
    public Iterator<T> iterator() {
        // The iterator takes no lock. Hold synchronized(mList) for the whole loop when other
        // threads may modify the list.
        return mList.iterator();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return mList.toString();
    }
}
