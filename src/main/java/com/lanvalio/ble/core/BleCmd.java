package com.lanvalio.ble.core;

import com.google.common.base.MoreObjects;

/**
 * Template class dedicated to help handling BLE command sequence in
 * an asynchronous way.
 *
 * Also allows to implement specific (comparable interface) custom queues with specific
 * ordering and behaviors, based on priority for instance.
 */

abstract class BleCmd implements Comparable<BleCmd> {

    final static int      PRIORITY_MAX = Integer.MAX_VALUE;

    final private String  address;
    final private String  origin;

    /**
     * Stays -1 until setId is called.
     */
    private long id = -1L;
    final private int priority;


    BleCmd(String origin, String address, int priority) {
        super();

        this.address = address;
        this.origin = origin;
        this.priority = priority;
    }


    synchronized void setId(long id) {
        this.id = id;
    }


    /**
     * A higher priority value sorts first. For example, priority 5 sorts ahead of priority 1.
     * Equal priorities compare as 0, so the queue decides their order.
     */
    @Override //higher priority value first
    public final int compareTo(BleCmd other) {
        return Integer.compare(other.priority, priority);
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("owner", getOwner())
                .add("mac", address)
                .add("id", id)
                .add("priority", getPriority())
                .toString();
    }

    abstract void run();


    String getOrigin() {
        return origin;
    }


    abstract String getOwner();


    int getPriority() {
        return priority;
    }

}
