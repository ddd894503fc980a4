/*
 * Represents one downloadable stream: its URL, an opaque handle from the native layer, the
 * downloaded bytes and the version records parsed from the info response. PUPStreamFetchReq fills
 * in the info and the data through the synchronized setters, and readers then look up versions by
 * numeric id. Query parameters are added by rebuilding the URL string with OkHttp's HttpUrl.
 */
package com.lanvalio.puzzle.pupstream;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.List;

import okhttp3.HttpUrl;

public class PUPStream {
    private final Object mStream;
    private byte[] mData = null;
    /**
     * Starts with one placeholder record until setInfo replaces it with the parsed list.
     */
    private List<PUPStreamVersionInfo> mInfo = ImmutableList.of(new PUPStreamVersionInfo());
    private String mUrl;

    PUPStream(final String url, final Object stream) {
        mUrl = url;
        mStream = stream;
    }

    synchronized PUPStream setData(byte[] data) {
        mData = data;
        return this;
    }

    synchronized PUPStream setInfo(List<PUPStreamVersionInfo> info) {
        mInfo = info;
        return this;
    }

    /**
     * Returns the version of the first non-null record whose id matches, or VERSION_UNKNOWN if
     * none matches; null entries in the list are skipped.
     */
    public String getVersion(int id) {
        final Optional<PUPStreamVersionInfo> optional = FluentIterable.from(mInfo).firstMatch(
                input -> input != null && input.getId() == id);
        return optional.isPresent() ? optional.get().getVersion()
                                    : PUPStreamVersionInfo.VERSION_UNKNOWN;
    }

    /**
     * The stream counts as complete only when a native handle exists and at least one byte of data
     * was stored, so an empty body gives false.
     */
    public boolean isComplete() {
        return mStream  != null && mData != null && mData.length > 0;
    }

    PUPStream addQueryParameter(String name, String value) {
        // HttpUrl.parse returns null for text it cannot parse, so this throws NullPointerException
        // then; each call replaces mUrl, so parameters pile up across calls.
        mUrl = HttpUrl.parse(mUrl).newBuilder().addQueryParameter(name, value).build().toString();
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    String getInfoUrl() {
        // Builds the info URL from the current URL without changing mUrl, so parameters added
        // earlier carry over into it.
        return HttpUrl.parse(mUrl).newBuilder().addQueryParameter(
                "checkcmd", "get_infos").build().toString();
    }

    public boolean containsID(int id) {
        return FluentIterable.from(mInfo).anyMatch(input -> input != null && input.getId() == id);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("info", mInfo);
        helper.add("length", mData == null ? 0 : mData.length);
        helper.add("url", mUrl);
        return helper.toString();
    }

    Object getStream() {
        return mStream;
    }
}
