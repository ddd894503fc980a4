/*
 * One version record from the info JSON, or the placeholder used when nothing is known. Gson
 * builds each record with the no-argument constructor and then overwrites the fields whose keys
 * are present, so a record that lacks a key keeps the unknown value.
 */
package com.lanvalio.puzzle.pupstream;

import com.google.common.base.MoreObjects;
import com.google.common.primitives.UnsignedInts;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

class PUPStreamVersionInfo {
    private static final transient String ID_UNKNOWN = "00000000";
    static final transient String VERSION_UNKNOWN = "Version-xxx";

    /**
     * The keys contain a slash, so they match literal JSON keys such as "version/complete", not
     * nested objects.
     */
    @SerializedName("version/complete")
    private final String version;
    @SerializedName("version/FWID")
    private final String id;

    PUPStreamVersionInfo() {
        id = ID_UNKNOWN;
        version = VERSION_UNKNOWN;
    }

    int getId() {
        // The id is hex text, e.g. "0000001A" gives 26. Values above 7FFFFFFF such as "80000000"
        // keep their 32 bits; non-hex text throws NumberFormatException.
        return UnsignedInts.parseUnsignedInt(id, 16);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper("");
        helper.add("version", version);
        // Formats the id as eight uppercase hex digits, e.g. 26 prints as 0000001A; a non-hex id
        // makes toString throw as well.
        helper.add("id", String.format(Locale.US, "%08X", getId()));
        return helper.toString();
    }

    String getVersion() {
        return version;
    }
}
