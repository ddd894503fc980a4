/*
 * Extends Handler with a token-tagged delayed post and keeps the most recent status and stream
 * TLVs, reading and writing both under the handler's own lock.
 */
package com.lanvalio.ble.bic;

import android.os.Handler;
import android.os.SystemClock;

class ShaverHandler extends Handler {

	//region Variables
	private ShaverTlvCore lastStatusTlv = null;
	private ShaverTlvCore lastStreamTlv = null;
	//endregion

	//region Getter & Setter
	boolean postShaverDelayed(Runnable r, Object token, long delayMillis) {
		// Posting at uptime plus the delay with a token lets every such runnable be removed later
		// by that token.
		return postAtTime(r, token, SystemClock.uptimeMillis() + delayMillis);
	}
	synchronized void setLastStatusTlv(ShaverTlvCore tlv) {
		lastStatusTlv = tlv;
	}
	synchronized void setLastStreamTlv(ShaverTlvCore tlv) {
		lastStreamTlv = tlv;
	}
	//endregion

	//region Helpers
	synchronized ShaverTlvCore getLastStatusTlv() {
		return lastStatusTlv;
	}
	synchronized ShaverTlvCore getLastStreamTlv() {
		return lastStreamTlv;
	}
	//endregion
}
