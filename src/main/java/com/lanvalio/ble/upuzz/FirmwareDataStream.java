/*
 * Queues firmware chunks first in, first out and reports transfer progress and timing. get removes
 * the head, so progress counts chunks taken out against all chunks ever added.
 */
package com.lanvalio.ble.upuzz;

import java.util.LinkedList;
import java.util.List;

class FirmwareDataStream {
    private final List<FirmwareDataChunk> mDataStream     = new LinkedList<>();
    private       int                     mAddedDataCount = 0;
    private long mStartTime = 0;
    private long mEndTime = 0;

    FirmwareDataStream() {
        // do nothing
    }

    FirmwareDataStream add(FirmwareDataChunk dataSample) {
        mDataStream.add(dataSample);
        mAddedDataCount++;
        return this;
    }

    FirmwareDataChunk get() {
        return mDataStream.isEmpty() ? null : mDataStream.remove(0);
    }

    float getProgress() {
        // Example: 10 added and 4 still queued gives (10 - 4) / 10 = 0.6; with nothing added it is
        // 0.
        return mAddedDataCount <= 0 ? 0f : (mAddedDataCount - mDataStream.size()) * 1.0f / mAddedDataCount;
    }


    boolean isEmpty() {
        return mDataStream.isEmpty();
    }

    int getAddDataCount() {
        return mAddedDataCount;
    }

    long getDuration() {
        // Stays 0 until an end time is set, even if a start time exists.
        return mEndTime != 0 ? mEndTime - mStartTime : 0;
    }

    long getEndTime() {
        return mEndTime;
    }

    long getStartTime() {
        return mStartTime;
    }

    void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    void setStartTime(long startTime) {
        mStartTime = startTime;
    }
}
