/*
 * Records a firmware part's name and size, along with how many times it has been requested.
 */
package com.lanvalio.ble.upuzz;

import androidx.annotation.NonNull;

import com.google.common.base.MoreObjects;

final class FirmwarePartInfo {
    private final String name;
    private final long size;
    private       int  requests;

    FirmwarePartInfo(@NonNull final String name, final long size) {
        // Creation counts as the first request, so the count starts at 1.
        this.requests = 1;
        this.name = name;
        this.size = size;
    }

    /**
     * Takes the instance lock; getRequests reads without it.
     */
    synchronized void incRequests() {
        requests++;
    }

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper("Part")
                .add("name", name)
                .add("size", size)
                .add("requests", requests)
                .toString();
    }

    int getRequests() {
        return requests;
    }

    long getSize() {
        return size;
    }
}
