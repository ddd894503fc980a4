package com.lanvalio.puzzle.pupstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.List;

public class PUPStreamVersionInfoTest {

    private static List<PUPStreamVersionInfo> parse(String json) {
        return GSonUtils.GSON.fromJson(json, new TypeToken<List<PUPStreamVersionInfo>>() {}.getType());
    }

    @Test
    public void infoListGivesVersionPerFirmwareId() {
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
        assertTrue(stream.containsID(0));
        assertFalse(stream.isComplete());
    }

    @Test
    public void firmwareIdIsHexUpTo7FFFFFFF() {
        assertEquals(Integer.MAX_VALUE, parse("[{\"version/FWID\":\"7FFFFFFF\"}]").get(0).getId());
        assertEquals(0, parse("[{}]").get(0).getId());
        for (String id : ImmutableList.of("80000000", "FWID")) {
            try {
                parse("[{\"version/FWID\":\"" + id + "\"}]").get(0).getId();
                throw new AssertionError(id + " accepted");
            } catch (NumberFormatException expected) {
                // out of bounds or not hex
            }
        }
    }
}
