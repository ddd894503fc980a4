/*
 * Runs one two-step download for a PUPStream. fetch requests the info URL; on success the JSON
 * list of version records is stored on the stream and only then is the data URL requested. The
 * data bytes go to native parse with the stream's handle, are stored, and a downloaded event is
 * posted. A failure at either step posts one error event and ends the chain.
 */
package com.lanvalio.puzzle.pupstream;

import com.google.gson.reflect.TypeToken;
import com.lanvalio.appkit.core.Log;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

class PUPStreamFetchReq {
    private static final String DTAG = PUPStreamFetchReq.class.getSimpleName();
    /**
     * The anonymous TypeToken subclass keeps the generic element type, which Gson needs to build
     * PUPStreamVersionInfo objects instead of generic maps.
     */
    private static final Type STREAM_INFO_TYPE = new TypeToken<List<PUPStreamVersionInfo>>() {
    }.getType();
    private final PUPStreamEventDispatcher dispatcher;
    private final PUPStream stream;
    private final XHttpClient client;

    PUPStreamFetchReq(final PUPStreamEventDispatcher dispatcher, final XHttpClient client,
                      final PUPStream stream) {
        this.stream = stream;
        this.client = client;
        this.dispatcher = dispatcher;
    }

    // Fetches the version info first, then the stream data itself.
    void fetch() {
        Log.i(DTAG, "Request to fetch pup stream...");
        final Request request = new Request.Builder().url(stream.getInfoUrl()).build();
        client.add(request, streamInfoCB);
    }

    /**
     * The anonymous callbacks read stream and dispatcher when they run, not when they are created,
     * so the order of field initialization does not matter.
     */
    private final Callback streamInfoCB = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(DTAG, "Failed to fetch pup stream info", e);
            // Any IOException, such as a refused connection, is reported as a timeout.
            dispatcher.postDownloadTimeoutError(stream);
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (!response.isSuccessful()) {
                // Only HTTP 401 counts as an auth failure; every other unsuccessful code counts as
                // a server error.
                if (response.code() == 401) {
                    Log.e(DTAG, "Auth failure while fetching pup stream info!");
                    dispatcher.postDownloadAuthError(stream);
                } else {
                    Log.e(DTAG, "Server error while fetching pup stream info!");
                    dispatcher.postDownloadServerError(stream);
                }
                // The body is not read on this path, so closing it here releases the connection.
                response.close();
                return;
            }

            try {
                // string() reads the whole body and closes it.
                final String json = response.body().string();
                // Malformed JSON throws JsonSyntaxException, which the catch below turns into a
                // server error.
                final List<PUPStreamVersionInfo> info =
                        GSonUtils.GSON.fromJson(json, STREAM_INFO_TYPE);
                // Info is stored before the data request, so version lookups work even if the data
                // step fails later.
                stream.setInfo(info);
                final Request request = new Request.Builder().url(stream.getUrl()).build();
                client.add(request, streamDataCB);
            } catch (Throwable t) {
                Log.e(DTAG, "Error while parsing pup stream info", t);
                dispatcher.postDownloadServerError(stream);
            }
        }
    };

    private final Callback streamDataCB = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(DTAG, "Failed to fetch pup stream data", e);
            dispatcher.postDownloadTimeoutError(stream);
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (!response.isSuccessful()) {
                if (response.code() == 401) {
                    Log.e(DTAG, "Auth failure while fetching pup stream data!");
                    dispatcher.postDownloadAuthError(stream);
                } else {
                    Log.e(DTAG, "Server error while fetching pup stream data!");
                    dispatcher.postDownloadServerError(stream);
                }
                response.close();
                return;
            }

            try {
                final Object instance = stream.getStream();
                // bytes() reads the whole body into memory and closes it.
                final byte[] data = response.body().bytes();
                // Native parse runs on the OkHttp callback thread before setData, so a throw here
                // leaves mData unset and posts a server error.
                PUPStreamFactory.parse(instance, data, data.length);
                stream.setData(data);
                // Posted after setData, so listeners see isComplete true for a non-empty body.
                dispatcher.postPUPStreamDownloaded(stream);
            } catch (Throwable t) {
                Log.e(DTAG, "Error while parsing pup stream data", t);
                dispatcher.postDownloadServerError(stream);
            }
        }
    };
}
