/*
 * Describes one scan: its service UUID filters kept both as given and parsed, its address list, a
 * minimum RSSI, an owner name, a passive flag and a random request ID. The scan state moves
 * between idle, pending and running through an atomic integer; setters are synchronized while
 * readers read it without a lock. The static predicates and the owner function let callers filter
 * collections of requests, for example to find running or passive ones. Equality uses only the
 * request ID, so two requests with identical filters are distinct.
 */
package com.lanvalio.ble.core;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

class BleScanRequest {

    /**
     * New requests start idle; the setters move between these three values in any order.
     */
    private static final int SCAN_STATE_IDLE = -1;
    private static final int SCAN_STATE_PENDING = 0;
    private static final int SCAN_STATE_RUNNING = 1;

    /**
     * Keeps only non-null requests currently in the running state.
     */
    static final Predicate<BleScanRequest> RunningFilter = new Predicate<BleScanRequest>() {
        @Override
        public boolean apply(final BleScanRequest input) {
            return input != null && input.isRunning();
        }
    };

    /**
     * Maps a request to its owner, giving "unknown" for a null request or a null or empty owner.
     */
    static final Function<BleScanRequest, String> OwnerTransform = new Function<BleScanRequest, String>() {
        @Override
        public String apply(final BleScanRequest pInput) {
            return pInput != null && pInput.mOwner != null && !pInput.mOwner.isEmpty() ? pInput.mOwner : "unknown";
        }
    };

    /**
     * Selects passive requests whatever their state; nulls are excluded.
     */
    static final Predicate<BleScanRequest> ForPendingIntentFilter = new Predicate<BleScanRequest>() {
        @Override
        public boolean apply(final BleScanRequest pInput) {
            return pInput != null && pInput.mPassive;
        }
    };

    /**
     * Atomic so unsynchronized readers such as isRunning see the latest value written by the
     * synchronized setters.
     */
    private final AtomicInteger mScanState = new AtomicInteger(SCAN_STATE_IDLE);

    private final int mRssi;
    private final List<String> mAddresses;
    /**
     * Closed lower bound: with a minimum of -80, both -80 and -60 pass containsRssi while -81
     * fails.
     */
    private final Range<Integer> mRssiRange;
    /**
     * Parsed form of the UUID filter; empty or malformed strings are left out, so it can be
     * smaller than mUuids.
     */
    private final ImmutableSet<UUID> mUUIDS;
    /**
     * Raw strings exactly as given; a null list yields an empty set, but a null entry in the list
     * is rejected by ImmutableSet.
     */
    private final ImmutableSet<String> mUuids;
    /**
     * A fresh random ID per instance, which is what equals compares.
     */
    private final String mRequestID;
    private final String mOwner;
    private final boolean mPassive;

    BleScanRequest(List<String> pUuids, int pRssi, List<String> pAddresses, String pOwner, boolean pIsPassive) {
        mRssi = pRssi;
        mRssiRange = Range.atLeast(this.mRssi);
        mUUIDS = BleScanRequest.computeUUIDS(pUuids);
        mUuids = pUuids == null ? ImmutableSet.<String>of() :
                ImmutableSet.<String>builder().addAll(pUuids).build();
        mRequestID = UUID.randomUUID().toString();
        // The caller's list is kept as passed and may be null.
        mAddresses = pAddresses;
        mOwner = pOwner;
        mPassive = pIsPassive;
    }


    /**
     * Exact string match against the raw filter, so strings that differ only in letter case do not
     * match.
     */
    boolean containsUuid(final String pServiceUUID) {
        return this.mUuids.contains(pServiceUUID);
    }

    boolean containsRssi(final int pRssi) {
        return this.mRssiRange.contains(pRssi);
    }

    /**
     * Each state setter returns this so calls can be chained, for example new
     * BleScanRequest(...).setPending().
     */
    synchronized BleScanRequest setPending() {
        this.mScanState.set(SCAN_STATE_PENDING);
        return this;
    }

    boolean isPending() {
        return this.mScanState.get() == SCAN_STATE_PENDING;
    }

    synchronized BleScanRequest setIdle() {
        this.mScanState.set(SCAN_STATE_IDLE);
        return this;
    }

    boolean isIdle() {
        return this.mScanState.get() == SCAN_STATE_IDLE;
    }

    synchronized BleScanRequest setRunning() {
        this.mScanState.set(SCAN_STATE_RUNNING);
        return this;
    }

    boolean isRunning() {
        return this.mScanState.get() == SCAN_STATE_RUNNING;
    }

    @Override
    public boolean equals(final Object pRequest) {
        if (pRequest instanceof BleScanRequest) {
            final BleScanRequest request = (BleScanRequest) pRequest;
            // Only the request ID decides equality; filters, owner and state are ignored.
            return Objects.equal(this.mRequestID, request.mRequestID);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the filters and owner along with the ID; equal requests share an ID and, in
        // practice, the same instance, so their hashes agree.
        return Objects.hashCode(mUuids, mUUIDS, this.mRssi, this.mAddresses, this.mOwner, this.mRequestID);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mac", this.mAddresses)
                .add("services", this.mUuids)
                .add("rssi", this.mRssi)
                .add("state", toStringState())
                .add("passive", this.mPassive)
                .add("owner", this.mOwner)
                .toString();
    }

    private String toStringState() {
        final String state;
        switch (this.mScanState.get()) {
            case SCAN_STATE_IDLE:
                state = "idle";
                break;
            case SCAN_STATE_PENDING:
                state = "pending";
                break;
            case SCAN_STATE_RUNNING:
                state = "running";
                break;
            default:
                // Unreachable through the shown setters, which only store the three defined
                // states.
                state = "unknown";
        }
        return state;
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    // HELPERS
    //
    //------------------------------------------------------------------------------------------------------------------
    private static ImmutableSet<UUID> computeUUIDS(final List<String> pUuids) {
        // A null or empty filter gives an empty set.
        if (pUuids == null || pUuids.isEmpty()) {
            return ImmutableSet.of();
        }
        else {
            final ImmutableSet.Builder<UUID> builder = ImmutableSet.builder();
            for (final String uuid : pUuids) {
                // Empty entries are skipped before parsing; for the entries "", "abc" and
                // "00000000-0000-0000-0000-000000000001", only the last ends up in the set.
                if (uuid == null || uuid.isEmpty()) {
                    continue;
                }
                try {
                    // A string that UUID.fromString cannot parse throws and is skipped by the
                    // catch below.
                    builder.add(UUID.fromString(uuid));
                }
                catch (Throwable t) {
                    // Malformed UUIDs are skipped
                }
            }
            return builder.build();
        }
    }


    //------------------------------------------------------------------------------------------------------------------
    //
    // INTERNAL
    //
    //------------------------------------------------------------------------------------------------------------------
    List<String> getAddresses() {
        // Returns the stored list itself, not a copy.
        return this.mAddresses;
    }

    String getRequestID() {
        return mRequestID;
    }

    int getRssi() {
        return mRssi;
    }

    ImmutableSet<UUID> getUUIDS() {
        return mUUIDS;
    }

    ImmutableSet<String> getUuids() {
        return mUuids;
    }
}
