/*
 * Wraps raw bytes in a ShaverTlvCore subtype that adds no behaviour of its own.
 */
package com.lanvalio.ble.bic;

final class ShaverDataSessionsReset extends ShaverTlvCore {

	//region Constructors
	ShaverDataSessionsReset(byte[] data) {
		super(data);
	}
	//endregion
}
