package com.lanvalio.appkit.core;

/**
 * Marker for the listeners that a {@link GenericEventDispatcher} holds and notifies.
 */
public interface GenericEventListener {
}
