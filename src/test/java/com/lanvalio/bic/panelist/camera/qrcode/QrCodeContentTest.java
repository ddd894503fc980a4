/*
 * Parses QR JSON with the shared GsonUtils.mGson into QrCodeContent and checks isInvalid and
 * equals.
 */
package com.lanvalio.bic.panelist.camera.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanvalio.appkit.GsonUtils;

import org.junit.Test;

public class QrCodeContentTest {

    /**
     * The JSON is built by string concatenation, so the arguments must not contain quotes or
     * backslashes.
     */
    private static QrCodeContent parse(String id, String userType, String dataset) {
        return GsonUtils.mGson.fromJson("{\"Id\":\"" + id + "\",\"User\":{\"Id\":\"u-1\",\"UserType\":\""
                + userType + "\",\"Dataset\":\"" + dataset + "\"},\"ProductName\":\"Smart Shaver 4Flow\"}",
                QrCodeContent.class);
    }

    @Test
    public void validity() {
        assertFalse(parse("qr-1", "PANELIST", "d1").isInvalid());
        // An empty Id, UserType or Dataset each makes the content invalid, and so does JSON with
        // no User object at all.
        assertTrue(parse("", "PANELIST", "d1").isInvalid());
        assertTrue(parse("qr-1", "", "d1").isInvalid());
        assertTrue(parse("qr-1", "PANELIST", "").isInvalid());
        assertTrue(GsonUtils.mGson.fromJson("{\"Id\":\"qr-1\"}", QrCodeContent.class).isInvalid());
    }

    @Test
    public void equalityIsByIdOnly() {
        // Two codes with the same Id are equal even when their user type and dataset differ, and
        // different Ids are unequal.
        assertEquals(parse("qr-1", "PANELIST", "d1"), parse("qr-1", "SQUAD", "d2"));
        assertNotEquals(parse("qr-1", "PANELIST", "d1"), parse("qr-2", "PANELIST", "d1"));
    }
}
