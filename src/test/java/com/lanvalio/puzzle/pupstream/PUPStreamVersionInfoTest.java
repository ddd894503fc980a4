/*
 * Checks how PUPStream maps firmware ids to versions from a Gson-parsed list of
 * PUPStreamVersionInfo, and how the hex FWID string becomes a 32-bit id.
 */
package com.lanvalio.puzzle.pupstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.List;

public class PUPStreamVersionInfoTest {

    private static List<PUPStreamVersionInfo> parse(String json) {
        return GSonUtils.GSON.fromJson(json, new TypeToken<List<PUPStreamVersionInfo>>() {}.getType());
    }

    @Test
    public void infoListGivesVersionPerFirmwareId() {
        // 0000001A is id 26 with version 1.2.3, and 0000001B is id 27 with no version, so it gives
        // VERSION_UNKNOWN, as does the absent id 28.
        final PUPStream stream = new PUPStream("http://127.0.0.1/u.pup", null).setInfo(parse(
                "[{\"version/complete\":\"1.2.3\",\"version/FWID\":\"0000001A\"},{\"version/FWID\":\"0000001B\"}]"));
        assertEquals("1.2.3", stream.getVersion(26));
        assertEquals(PUPStreamVersionInfo.VERSION_UNKNOWN, stream.getVersion(27));
        assertEquals(PUPStreamVersionInfo.VERSION_UNKNOWN, stream.getVersion(28));
        assertTrue(stream.containsID(27));
        assertFalse(stream.containsID(0));
    }

    @Test
    public void placeholderHoldsIdZeroUntilInfoArrives() {
        final PUPStream stream = new PUPStream("http://127.0.0.1/u.pup", null);
        // Before setInfo, the stream already contains id 0 and is not complete.
        assertTrue(stream.containsID(0));
        assertFalse(stream.isComplete());
    }

    @Test
    public void firmwareIdIsHexOf32Bits() {
        assertEquals(Integer.MAX_VALUE, parse("[{\"version/FWID\":\"7FFFFFFF\"}]").get(0).getId());
        // 0x80000000 is an int literal equal to Integer.MIN_VALUE, so a set top bit must give a
        // negative id rather than 2147483648.
        assertEquals(0x80000000, parse("[{\"version/FWID\":\"80000000\"}]").get(0).getId());
        // A missing FWID key gives 0.
        assertEquals(0, parse("[{}]").get(0).getId());
        try {
            parse("[{\"version/FWID\":\"FWID\"}]").get(0).getId();
            // This line is reached only if getId accepts a non-hex string, and the AssertionError
            // is not caught below.
            throw new AssertionError("FWID accepted");
        } catch (NumberFormatException expected) {
            // not hex
        }
    }
}
