/*
 * Describes an LED blink request and encodes it as a command buffer. Callers build an immutable
 * instance through Builder, whose defaults are all three colours, the default blink pattern and
 * ten seconds. The package-level toCmdData() then writes a command byte followed by
 * type-length-value entries. The LED mask entry is always written. The pattern entry is written
 * only when some colour is on, and the duration entry only when some colour is on and the pattern
 * is not off. getDurationMillis() and isNotInfinite() expose the duration to package code.
 */
package com.lanvalio.ble.bic;

import androidx.annotation.IntDef;

import com.google.common.base.MoreObjects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nonnull;

public class ShaverBlinkParams {

	//region Types
	@IntDef({BLINK_PATTERN_OFF, BLINK_PATTERN_ON, BLINK_PATTERN_DEFAULT, BLINK_PATTERN_SLOW, BLINK_PATTERN_FAST})
	@interface BlinkPattern {}
	//endregion

	//region Constants
	private static final int BLINK_PATTERN_OFF = 0;
	private static final int BLINK_PATTERN_ON = 1;
	private static final int BLINK_PATTERN_DEFAULT = 2;
	private static final int BLINK_PATTERN_SLOW = 3;
	private static final int BLINK_PATTERN_FAST = 4;
	//endregion

	//region Parameters
	private final boolean red;
	private final boolean green;
	private final boolean blue;
	private @BlinkPattern final int pattern;
	private final int durationSeconds;
	//endregion

	//region Constructors
	private ShaverBlinkParams(boolean red, boolean green, boolean blue, @BlinkPattern int pattern, int durationSeconds) {

		this.red = red;
		this.green = green;
		this.blue = blue;
		this.pattern = pattern;
		this.durationSeconds = durationSeconds;
	}
	/*package*/ boolean haveBlinkPattern() {
		// True only when at least one colour is on and the pattern is anything but off, so the
		// steady-on pattern also counts and also gets a duration entry.
		return haveLed() && pattern != BLINK_PATTERN_OFF;
	}
	//endregion

	//region Getter & Setter
	/*package*/ ByteBuffer toCmdData() {

		// Command byte, then LED, pattern and duration TLVs
		ByteBuffer data = ByteBuffer.allocate((haveLed() ? 3 : 0) + 4 + (haveBlinkPattern() ? 6 : 0)).order(ByteOrder.LITTLE_ENDIAN)
		                            .put((byte) -54);
		// The allocated size matches what is written: 1 command byte and 3 mask bytes, plus 3
		// pattern bytes with any colour, plus 6 duration bytes with a blink pattern. With the
		// defaults that is 13 bytes; with every colour off it is 4. The mask bits are blue 0x4,
		// green 0x2 and red 0x1, so red plus blue gives 0x5.
		byte ledConfig = (byte) ((blue ? 0x4 : 0x0) | (green ? 0x2 : 0x0) | (red ? 0x1 : 0x0));
		data.put((byte) ShaverTlvCore.TLV_TYPE_LED_MASK).put((byte) 1).put(ledConfig);
		if (haveLed()) {
			data.put((byte) ShaverTlvCore.TLV_TYPE_LED_BLINK_PATTERN).put((byte) 1).put((byte) pattern);
		}
		if (haveBlinkPattern()) {
			// The duration goes out as a 4-byte little-endian int, so 10 seconds is written as 0A
			// 00 00 00; zero is the value withDurationInfinite() sets.
			data.put((byte) ShaverTlvCore.TLV_TYPE_DURATION).put((byte) 4).putInt(durationSeconds);
		}
		return data;
	}
	//endregion

	//region Operations
	public static Builder builder() {
		return new Builder();
	}
	//endregion

	//region Overrides
	@Override
	@Nonnull
	public String toString() {
		return MoreObjects.toStringHelper("BlinkParams")
		                  .add("red", red)
		                  .add("green", green)
		                  .add("blue", blue)
		                  .add("pattern", toStringPattern())
		                  .add("duration", durationSeconds)
		                  .toString();
	}
	//endregion

	//region Helpers
	private boolean haveLed() {
		return red || green || blue;
	}
	private String toStringPattern() {
		// Maps the pattern code to a log label; any code outside 0..4 prints "unknown".
		switch (pattern) {
			case ShaverBlinkParams.BLINK_PATTERN_OFF:
				return "off";

			case ShaverBlinkParams.BLINK_PATTERN_ON:
				return "on";

			case ShaverBlinkParams.BLINK_PATTERN_DEFAULT:
				return "blink";

			case ShaverBlinkParams.BLINK_PATTERN_SLOW:
				return "slow";

			case ShaverBlinkParams.BLINK_PATTERN_FAST:
				return "fast";

			default:
				return "unknown";
		}
	}
	long getDurationMillis() {
		// Multiplying by a long keeps large second counts from overflowing int; 10 seconds gives
		// 10000.
		return durationSeconds * 1000L;
	}

	boolean isNotInfinite() {
		// Zero, as set by withDurationInfinite(), and any negative value both return false.
		return durationSeconds > 0;
	}
//endregion

	//region Public class
	public static class Builder {

		//region Variables
		private boolean mHaveRed;
		private boolean mHaveGreen;
		private boolean mHaveBlue;
		private int mPattern;
		private int mDurationSeconds;
		//endregion

		//region Constructors
		private Builder() {

			// Defaults are all colours, the default blink and ten seconds, which is what build()
			// gives when nothing else is set.
			mHaveRed = true;
			mHaveGreen = true;
			mHaveBlue = true;
			mPattern = BLINK_PATTERN_DEFAULT;
			mDurationSeconds = 10;
		}

		@SuppressWarnings("SameParameterValue")
		Builder withBlink(@BlinkPattern int pattern) {

			// Stores the pattern without checking it; the annotation only guides lint.
			mPattern = pattern;
			return this;
		}
		public Builder withBlink() {

			mPattern = BLINK_PATTERN_DEFAULT;
			return this;
		}
		public Builder withBlinkFast() {

			mPattern = BLINK_PATTERN_FAST;
			return this;
		}
		public Builder withBlinkSlow() {

			mPattern = BLINK_PATTERN_SLOW;
			return this;
		}
		public Builder withBlue(boolean blue) {

			mHaveBlue = blue;
			return this;
		}
		public Builder withDuration(int seconds) {

			mDurationSeconds = seconds;
			return this;
		}
		public Builder withDurationInfinite() {

			mDurationSeconds = 0;
			return this;
		}
		public Builder withGreen(boolean green) {

			mHaveGreen = green;
			return this;
		}
		public Builder withLedOff() {

			mPattern = BLINK_PATTERN_OFF;
			return this;
		}
		public Builder withLedOn() {

			mPattern = BLINK_PATTERN_ON;
			return this;
		}
		public Builder withRed(boolean red) {

			mHaveRed = red;
			return this;
		}
		//endregion

		//region Operations
		public ShaverBlinkParams build() {
			// Each build() reads the current builder values, so one builder can produce several
			// instances.
			return new ShaverBlinkParams(mHaveRed, mHaveGreen, mHaveBlue, mPattern, mDurationSeconds);
		}

		Builder reset() {

			// Clears to no colours, the off pattern and zero duration; built as is, this encodes
			// only the command byte and an LED mask entry with value 0.
			mHaveRed = false;
			mHaveGreen = false;
			mHaveBlue = false;
			mPattern = BLINK_PATTERN_OFF;
			mDurationSeconds = 0;
			return this;
		}
		//endregion
	}
	//endregion
}
