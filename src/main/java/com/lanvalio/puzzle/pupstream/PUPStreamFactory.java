/*
 * Process-wide entry point to a native stream library. Loading the class loads the library and
 * builds one dispatcher on the main Looper, and getInstance runs native init once with the
 * settings root dir, app version and a debug flag. allocate pairs a fresh native handle with a
 * PUPStream, download starts the two-step fetch, and the node accessors pass the stream's handle
 * on to native calls. Listeners go on the shared static dispatcher.
 */
package com.lanvalio.puzzle.pupstream;

import android.content.Context;
import android.os.Looper;

import com.lanvalio.appkit.GenericSettings;
import com.lanvalio.appkit.GenericSettingsManager;
import com.lanvalio.appkit.core.Log;

import java.util.Map;

public class PUPStreamFactory {
    private static final String DTAG = PUPStreamFactory.class.getSimpleName();
    /**
     * Static, so listeners can register and unregister before any instance exists.
     */
    private static final PUPStreamEventDispatcher mDispatcher;
    private static PUPStreamFactory instance;

    static {
        // Runs at class load, so the library is present before any native method below is first
        // called.
        System.loadLibrary("pupstream-nvx");
        mDispatcher = new PUPStreamEventDispatcher(Looper.getMainLooper());
    }

    private PUPStreamSettings mSettings;

    private PUPStreamFactory(final Context context, final String caller) {
        init(context, caller);
    }

    private void init(final Context context, final String caller) {
        Log.i(DTAG, "Initializing from " + caller + " ...");
        final GenericSettings settings = GenericSettingsManager.getInstance(
                context).getSettings();
        // Debug is on whenever the settings do not report a release version.
        init(GenericSettingsManager.ROOTDIR, settings.getVersion(),
                !settings.isReleaseVersion());
        mSettings = PUPStreamSettings.getInstance();
        Log.i(DTAG, "Init from " + caller + " end!");
    }

    /**
     * Synchronized so concurrent first calls create one instance; only the first caller's context
     * is used, and later calls get that instance whatever context they pass.
     */
    public static synchronized PUPStreamFactory getInstance(Context context) {
        if (instance == null) {
            instance = new PUPStreamFactory(context, Log.getCaller());
        }
        return instance;
    }

    static native int init(String root, String version, boolean debug);

    static native Object allocate();

    static native void free(Object stream);

    static native void dump(Object stream);

    public static native String getArch();

    static native int parse(Object stream, byte[] data, int length);

    static native int parseID(Object stream);

    static native String parseVersion(Object stream);

    public native String strerror(int error);

    static native int getNodeInfo(Object stream, byte[] buffer, int size);

    static native int getNodeInfoSize(Object stream);

    static native int getNodeSize(Object stream, String name, int arm);

    static native int getNodeData(Object stream, String name, byte[] buffer, int offset,
                                  int size, int arm);

    /**
     * The native handle is allocated before the URL is built; getUpdateUrl appends mac as a query
     * parameter.
     */
    public PUPStream allocate(final String url, final String mac) {
        final Object stream = allocate();
        return new PUPStream(mSettings.getUpdateUrl(url, mac), stream);
    }

    public void free(PUPStream stream) {
        // A stream without a native handle is ignored instead of being passed to native free.
        if (stream.getStream() == null) {
            return;
        }

        free(stream.getStream());
    }

    public void download(PUPStream stream) {
        download(stream, null);
    }

    public void download(PUPStream stream, Map<String, String> args) {
        // Null or empty args add nothing; each entry is added to the stream's own URL, so a second
        // download with args adds them again.
        if (args != null && !args.isEmpty()) {
            for (final Map.Entry<String, String> entry : args.entrySet()) {
                stream.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        // A new request object per call; the outcome arrives through listeners, not a return
        // value.
        new PUPStreamFetchReq(mDispatcher, mSettings.getClient(), stream).fetch();
    }

    public void dump(PUPStream stream) {
        dump(stream.getStream());
    }

    public int getNodeInfo(PUPStream stream, byte[] buffer, int size) {
        return getNodeInfo(stream.getStream(), buffer, size);
    }

    public int getNodeInfoSize(PUPStream stream) {
        return getNodeInfoSize(stream.getStream());
    }

    public int getNodeSize(PUPStream stream, String nodeName, int arm) {
        return getNodeSize(stream.getStream(), nodeName, arm);
    }

    public int getNodeData(PUPStream stream, String name, final byte[] buffer,
                           int offset, int size, int arm) {
        return getNodeData(stream.getStream(), name, buffer, offset, size, arm);
    }

    /**
     * Registration goes to the static dispatcher, so it works without getInstance.
     */
    public static void registerPUPStreamListener(PUPStreamListener listener) {
        Log.i(DTAG, "Request to register " + listener);
        mDispatcher.register(listener);
    }

    public static void unregisterPUPStreamListener(PUPStreamListener listener) {
        Log.i(DTAG, "Request to unregister " + listener);
        mDispatcher.unregister(listener);
    }
}
