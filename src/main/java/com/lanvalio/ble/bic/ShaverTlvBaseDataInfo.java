/*
 * Parses base-data info bytes into a start time, a sample count and a sample interval, then
 * repacks them into a 16-byte little-endian buffer. The constructor accepts a 20-byte packet,
 * whose type-length-value entries start after 2 bytes, or a 7-byte packet with a single entry
 * after 1 byte. Any other length marks the object invalid and leaves every value at zero. Entries
 * are walked by their length byte, so unknown types are skipped.
 */
package com.lanvalio.ble.bic;

import com.google.common.base.MoreObjects;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;

public class ShaverTlvBaseDataInfo extends ShaverTlvCore {

	//region Constants
	private static final String DTAG = "ShaverTlvBaseDataInfo";
	private static final int FORMATTED_PAYLOAD_SIZE = 16;
	private static final int RAW_PAYLOAD_SIZE = FORMATTED_PAYLOAD_SIZE + 2;
	/**
	 * 20 bytes in all: a 2-byte header plus an 18-byte payload, which holds three entries of 2
	 * header bytes and a 4-byte value each.
	 */
	private static final int RAW_SIZE = RAW_PAYLOAD_SIZE + 2;
	//endregion

	//region Parameters
	private DateTime timestamp = new DateTime(0L);
	private int samples = 0;
	private int interval = 0;
	/**
	 * Bytes of sample data expected, four per sample.
	 */
	private int availableDataSize = 0;
	//endregion

	//region Variables
	private final ByteBuffer mBuffer = ByteBuffer.allocate(FORMATTED_PAYLOAD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
	private final boolean isInvalid;
	//endregion

	//region Constructors
	ShaverTlvBaseDataInfo(byte[] data) {
		super(data);

		// Update invalid flag
		isInvalid = data.length != 7 && data.length != RAW_SIZE;
		
		ByteBuffer buffer;
		// The payload is 18 bytes for a full packet and 16 - 10 = 6 bytes for a partial one, which
		// is exactly one entry with a 4-byte value.
		if (data.length == RAW_SIZE) {
			// Parse full packet
			buffer = ByteBuffer.allocate(RAW_PAYLOAD_SIZE).order(ByteOrder.LITTLE_ENDIAN).put(data, 2, RAW_PAYLOAD_SIZE);
		} else if (data.length == 7) {
			// parse partial packet
			buffer = ByteBuffer.allocate(FORMATTED_PAYLOAD_SIZE - 10).order(ByteOrder.LITTLE_ENDIAN).put(data, 1, FORMATTED_PAYLOAD_SIZE - 10);
		} else {
			// Invalid input gets a one-byte placeholder buffer, and the parsing loop below is
			// skipped for it.
			buffer = ByteBuffer.allocate(1).put((byte) 0);
		}
		((Buffer) buffer).rewind();

		// Parse all tlvs
		if (!isInvalid) {
			byte[] payload = buffer.array();
			int offset = 0;
			do {
				byte type = payload[offset];
				byte length = payload[offset + 1];
				int valueOffset = offset + 2;
				switch (type) {
					case TLV_TYPE_TIMESTAMP:
						// Start timestamp in seconds
						ByteBuffer timestampBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).put(payload, valueOffset, 4);
						((Buffer) timestampBuffer).rewind();
						// Converts seconds to milliseconds; the long multiplier avoids int
						// overflow.
						timestamp = new DateTime(timestampBuffer.getInt() * 1000L);
						break;

					case TLV_TYPE_REPORT_SIZE:
						// Sample count
						ByteBuffer samplesBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).put(payload, valueOffset, 4);
						((Buffer) samplesBuffer).rewind();
						samples = samplesBuffer.getInt();
						// Each sample takes 2 * 2 = 4 bytes, so 100 samples give 400 bytes.
						availableDataSize = samples * (2 * 2);
						break;

					case TLV_TYPE_INTERVAL:
						// Sample interval
						ByteBuffer intervalBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).put(payload, valueOffset, 4);
						((Buffer) intervalBuffer).rewind();
						interval = intervalBuffer.getInt();
						break;
				}
				// Steps past the 2 header bytes and the declared value length to the next entry.
				offset += 2 + length;
			} while (offset < payload.length);
			((Buffer) buffer).rewind();
		}

		// Update buffer parameters
		mBuffer.putLong(TimeUnit.MILLISECONDS.toSeconds(timestamp.getMillis()));
		// After the 8-byte long of start seconds, the interval and the samples as ints fill the
		// remaining 8 of mBuffer's 16 bytes, in that order.
		mBuffer.putInt(interval);
		mBuffer.putInt(samples);
	}
	//endregion

	//region Overrides
	@Override
	@Nonnull
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("startTime", timestamp)
		                  .add("samples", samples)
		                  .add("interval", interval)
		                  .add("invalid", isInvalid)
		                  .toString();
	}
	//endregion

	//region Getter & Setter
	public int getAvailableDataSize() {
		return availableDataSize;
	}
	public ByteBuffer getBuffer() {
		return mBuffer;
	}
	public int getSampleCount() {
		return samples;
	}
	//endregion

	//region Helper
	boolean isInvalid() {
		return isInvalid;
	}
	//endregion
}
