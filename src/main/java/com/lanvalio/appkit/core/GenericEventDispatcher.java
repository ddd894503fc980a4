package com.lanvalio.appkit.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.common.collect.FluentIterable;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A subclass of {@link android.os.Handler} which manages the listeners registered.
 */
public abstract class GenericEventDispatcher<T extends GenericEventListener> extends Handler {

    /**
     * The synchronized wrapper lets listeners be added and removed from any thread. LinkedHashSet
     * keeps registration order and stores a listener registered twice only once.
     */
    protected final Set<T> mListeners = Collections.synchronizedSet(new LinkedHashSet<T>());

    /**
     * Creates a Dispatcher
     */
    public GenericEventDispatcher() {
    }

    /**
     * Creates a Dispatcher, using provided Looper
     */
    public GenericEventDispatcher(Looper looper) {
        super(looper);
    }

    /**
     * Register a listener to the dispatcher
     */
    public void register(T listener) {
        // Null is ignored rather than stored, so filter() never yields a null listener.
        if (listener == null) {
            return;
        }

        mListeners.add(listener);
    }

    /**
     * Unregister a listener from the dispatcher
     */
    public void unregister(T listener) {
        if (listener == null) {
            return;
        }

        mListeners.remove(listener);
    }

    /**
     * Post an event for the dispatcher
     *
     * @param what the event to post
     * @param arg  the object to add
     */
    public void postEvent(int what, Object arg) {
        sendMessage(obtainMessage(what, arg));
    }

    /**
     * Post an event for the dispatcher, with a delay
     *
     * @param what        the event to post
     * @param arg         the object to add
     * @param delayMillis the delay to post the event
     */
    public void postEvent(int what, Object arg, long delayMillis) {
        sendMessageDelayed(obtainMessage(what, arg), delayMillis);
    }

    /**
     * Post an event for the dispatcher
     *
     * @param what the event to post
     */
    public void postEvent(int what) {
        sendEmptyMessage(what);
    }

    /**
     * Post an event for the dispatcher, with a delay
     *
     * @param what        the event to post
     * @param delayMillis the delay to post the event
     */
    public void postEvent(int what, long delayMillis) {
        sendEmptyMessageDelayed(what, delayMillis);
    }

    /**
     * Clear all the pending event of that dispatcher
     */
    public void clearAllEvents() {
        // A null token removes every pending message and callback on this handler, including ones
        // not posted through postEvent.
        removeCallbacksAndMessages(null);
    }

    /**
     * Clear the selected event of that dispatcher
     *
     * @param eventToClear the event to clear
     */
    public void clearEvents(int eventToClear) {
        removeMessages(eventToClear);
    }

    /**
     * Clear the selected event of that dispatcher
     *
     * @param eventToClear the event to clear
     * @param arg          the object to clear
     */
    public void clearEvents(int eventToClear, Object arg) {
        removeMessages(eventToClear, arg);
    }

    /**
     * Runs on the Looper's thread. With the no-argument constructor, that is the Looper of the
     * thread that created the dispatcher.
     */
    @Override
    public abstract void handleMessage(Message msg);


    /**
     * Return the content of mListeners filtered by type.
     *
     * @return the list of listeners filtered by type
     * @see FluentIterable
     */
    public <E> FluentIterable<E> filter(Class<E> clazz) {
        // Iterating a synchronized set requires holding its lock. toList() copies the matches
        // while locked, so the result does not follow later register or unregister calls.
        synchronized (mListeners) {
            return FluentIterable.from(FluentIterable.from(mListeners)
                    .filter(clazz).toList());
        }
    }

}
