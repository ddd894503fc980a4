/*
 * Builds one process-wide Volley request queue and image loader, set up on the first getInstance
 * call. The constructor tries to load a BKS keystore from a raw resource. If that works, each X509
 * trust manager built from it is wrapped so that a server chain the local store rejects can still
 * pass when every upstream certificate is listed locally and signed the one below it. Otherwise
 * the platform's CAs are used. The resulting TLS socket factory feeds the HurlStack behind a
 * disk-cached queue, and a screen-sized LRU holds decoded bitmaps. The static computeForcedCache
 * helpers build cache entries whose expiry comes from a ForcedCachePolicy rather than from
 * response headers, and ForcedCacheTask writes such entries to a DiskBasedCache.
 */
package com.lanvalio.appkit.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.lanvalio.appkit.GenericSettings;
import com.lanvalio.appkit.GenericSettingsManager;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class HttpRequestManager {
    private static final String DTAG = "HttpRequestManager";
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, the cap for the DiskBasedCache kept in the app's
     * cache directory.
     */
    private static final int DISK_CACHE_MAX_SZ = 100 * 1024 * 1024;//100 MB
    /**
     * Written only inside the synchronized getInstance, so a single manager is built per process.
     */
    private static HttpRequestManager instance = null;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private HttpRequestManager(Context ctx, String from) {
        super();
        // Resources, settings and the cache directory all come from the application context, so
        // the singleton holds no reference to the caller's context.
        Context appCtx = ctx.getApplicationContext();
        Log.i(DTAG, "Init from " + from);
        final GenericSettings settings = GenericSettingsManager.getGenericInstance(appCtx).getSettings();
        GenericHttpRequest.addPermanentHeader("X-Client-Version", String.format("android-%s", settings.getVersion()));
        // Volley logging starts off; setRequestsDebug switches this process-wide static flag
        // later.
        VolleyLog.DEBUG = false;
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("BKS");
            InputStream is = appCtx.getResources().openRawResource(R.raw.ca_swissvoice);
            ks.load(is, "basilic".toCharArray());
            is.close();
        } catch (Throwable e) {
            ks = null;
        }
        final SSLContext sslcontext;
        try {
            TrustManager[] mTrustMgr = null;
            if (ks != null) {
                Log.w(DTAG, "Trying to load locally trusted CA");
                final TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
                int len = 0;
                try {
                    factory.init(ks);
                    // Each X509TrustManager is wrapped to add the chain fallback in
                    // checkServerTrusted; any other kind of trust manager passes through
                    // unchanged.
                    mTrustMgr = FluentIterable.from(factory.getTrustManagers()).transform(new Function<TrustManager, TrustManager>() {

                        @Override
                        public
                        @Nullable
                        TrustManager apply(@Nullable TrustManager input) {
                            if (input instanceof X509TrustManager) {
                                return new X509TrustManagerWrapper((X509TrustManager) input);
                            } else {
                                return input;
                            }
                        }
                    }).toArray(TrustManager.class);
                    len = mTrustMgr != null ? mTrustMgr.length : 0;
                    // An empty array is turned into null, because SSLContext.init treats null as a
                    // request for the platform's default trust managers.
                    if (len == 0) {
                        mTrustMgr = null;
                    }
                    Log.w(DTAG, "Loaded local TrustManager SZ: " + len);
                } catch (Throwable e) {
                    mTrustMgr = null;
                }
            }
            if (mTrustMgr == null) {
                Log.w(DTAG, "Using System Trusted CAs...");
            } else {
                Log.w(DTAG, "Using only Locally Trusted CAs...");
            }
            sslcontext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered; a null SecureRandom
            // selects the default source.
            sslcontext.init(null, mTrustMgr, null);
        } catch (NoSuchAlgorithmException e) {
            Log.e(DTAG, "NoSuchAlgorithmException", e);
            // The constructor returns here before the queue and image loader are created, so both
            // fields stay null for this instance.
            return;
        } catch (KeyManagementException e) {
            Log.e(DTAG, "KeyManagementException", e);
            return;
        }
        Cache cache = new DiskBasedCache(appCtx.getCacheDir(), DISK_CACHE_MAX_SZ);
        // A null UrlRewriter leaves URLs unchanged, and every HTTPS connection uses the socket
        // factory built above.
        BasicNetwork network = new BasicNetwork(new HurlStack(null, sslcontext.getSocketFactory()));
        mRequestQueue = new RequestQueue(cache, network);
        // start() launches the cache and network dispatcher threads; requests added before this
        // call would not be processed.
        mRequestQueue.start();
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapCache(appCtx));
        HandlerThread cacheTask = new HandlerThread(DTAG + "-ForcedCacheDisk", Process.THREAD_PRIORITY_BACKGROUND);
        cacheTask.start();
        Log.i(DTAG, "Init end from " + from);
    }

    /**
     * The context is used only on the first call, and later calls return the same instance
     * whatever context they pass. Log.getCaller() supplies the label logged at the start and end
     * of initialization.
     */
    public synchronized static HttpRequestManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new HttpRequestManager(ctx, Log.getCaller());
        }
        return instance;
    }

    /**
     * The server's cache headers are ignored. Both expiries are counted from the local clock: with
     * now = 1,000,000 and a soft expiry of 60,000, softTtl is 1,060,000. serverDate stays 0 when
     * there is no Date header, and the ETag is copied as given, possibly null.
     */
    public static Cache.Entry computeForcedCache(final NetworkResponse response, final ForcedCachePolicy policy) {
        long now = System.currentTimeMillis();
        final Map<String, String> headers = response.headers;
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;
        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }
        serverEtag = headers.get("ETag");
        Cache.Entry rv = new Cache.Entry();
        rv.data = response.data;
        rv.etag = serverEtag;
        rv.softTtl = now + policy.getSoftExpires();
        rv.ttl = now + policy.getExpires();
        rv.serverDate = serverDate;
        rv.responseHeaders = headers;
        return rv;
    }

    /**
     * Raw bytes carry no headers, so a random UUID serves as the ETag and serverDate is set to
     * now. An extra 1000 ms is added to both expiries: with an expiry of 3,600,000, ttl is now +
     * 3,601,000. responseHeaders is left unset.
     */
    public static Cache.Entry computeForcedCache(byte[] array, ForcedCachePolicy policy) {
        long now = System.currentTimeMillis();
        final Cache.Entry rv = new Cache.Entry();
        final String etag = UUID.randomUUID().toString();
        rv.data = array;
        rv.etag = etag;
        rv.softTtl = now + policy.getSoftExpires() + 1000L;
        rv.ttl = now + policy.getExpires() + 1000L;
        rv.serverDate = now;
        return rv;
    }

    public void setRequestsDebug(boolean b) {
        VolleyLog.DEBUG = b;
    }

    /**
     * Allows 12 bytes per screen pixel, capped at 50 MB. A 1080 × 1920 screen gives 2,073,600 × 12
     * = 24,883,200 bytes. A 3840 × 2160 screen would give 99,532,800 bytes, so it is capped at
     * 52,428,800.
     */
    private static int getImageCacheSize(Context ctx) {
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        final int d = dm.widthPixels * dm.heightPixels;
        return Math.min(12 * d, 50 * 1024 * 1024);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Both methods are synchronized, so the lazily created LRU is built only once, even under
     * concurrent first use.
     */
    private static class BitmapCache implements ImageLoader.ImageCache {
        private final int maxCacheSize;
        private CacheImpl mCache = null;

        BitmapCache(int szCache) {
            super();
            // The limit is in bytes, because CacheImpl measures each bitmap by its pixel byte
            // count; the log shows it divided by 1024.
            Log.i(DTAG, "Bitmap LRU Cache SZ (ko): " + (szCache / 1024));
            this.maxCacheSize = szCache;
        }

        BitmapCache(Context ctx) {
            this(getImageCacheSize(ctx));
        }

        @Override
        public synchronized Bitmap getBitmap(String s) {
            if (mCache == null) {
                mCache = new CacheImpl(maxCacheSize);
            }
            return mCache.get(s);
        }

        @Override
        public synchronized void putBitmap(String s, Bitmap bitmap) {
            if (mCache == null) {
                mCache = new CacheImpl(maxCacheSize);
            }
            mCache.put(s, bitmap);
        }

        /**
         * LruCache to store bitmaps
         */
        private static class CacheImpl extends LruCache<String, Bitmap> {

            CacheImpl(int osz) {
                super(osz);
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts row bytes times height, the size of the pixel buffer, so the LRU limit
                // and getImageCacheSize are both in bytes.
                return value.getRowBytes() * value.getHeight();
            }
        }
    }

    private static class X509TrustManagerWrapper implements X509TrustManager {
        private final X509TrustManager mTrustManagerLocal;
        private final ImmutableList<X509Certificate> mAcceptedIssuersLocally;

        X509TrustManagerWrapper(X509TrustManager tm) {
            super();
            mTrustManagerLocal = tm;
            // The accepted issuers are copied once at construction, and this copy is the list
            // checked during the fallback.
            mAcceptedIssuersLocally = ImmutableList.copyOf(tm.getAcceptedIssuers());
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mTrustManagerLocal.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The wrapped manager is tried first. Only when it rejects the chain and the chain has
            // more than one certificate does the fallback run. For a chain of server, intermediate
            // and root, the intermediate must be in the local list and have issued the server
            // certificate, and the root must be listed and have issued the intermediate. Otherwise
            // the original exception is rethrown.
            try {
                mTrustManagerLocal.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                if (chain.length <= 1) {
                    throw e;
                }
                boolean chainTrusted = true;
                // first cert is the server cert, so exclude it, then go through the upstream certs and compare
                // to the trusted list
                for (int i = 1; i < chain.length; i++) {
                    X509Certificate chainCert = chain[i];

                    // The assignment records the result of each link, and the loop stops at the
                    // first link that fails.
                    if (!(chainTrusted = mAcceptedIssuersLocally.contains(chainCert) && isIssuedBy(chain[i - 1], chainCert))) {
                        break;
                    }
                }
                if (!chainTrusted) {
                    throw e;
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return mTrustManagerLocal.getAcceptedIssuers();
        }

        /**
         * Checks that cert is currently within its validity dates, that its issuer name equals the
         * issuer's subject name, and that its signature verifies with the issuer's public key. Any
         * GeneralSecurityException, which includes the validity and signature failures, yields
         * false.
         */
        private static boolean isIssuedBy(X509Certificate cert, X509Certificate issuer) {
            try {
                cert.checkValidity();
                if (!issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    return false;
                }
                cert.verify(issuer.getPublicKey());
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }

    /**
     * Runs on whatever looper it is given. An entry already stored under the key is never
     * overwritten, and payloads that are not a Bitmap, NetworkResponse or byte[] are ignored.
     */
    private static class ForcedCacheTask extends Handler {
        private final DiskBasedCache mDiskCache;

        private ForcedCacheTask(Looper looper, DiskBasedCache diskCache) {
            super(looper);
            mDiskCache = diskCache;
        }

        @Override
        public void handleMessage(Message msg) {
            final ForcedCacheData data = (ForcedCacheData) msg.obj;
            String key = getCacheKey(data.key);
            Cache.Entry entry = mDiskCache.get(key);
            if (entry != null) {
                return;
            }
            if (data.object instanceof Bitmap) {
                onCacheBitmap(key, (Bitmap) data.object, data.policy);
            } else if (data.object instanceof NetworkResponse) {
                onCacheNetworkResponse(key, (NetworkResponse) data.object, data.policy);
            } else if (data.object instanceof byte[]) {
                onCacheBytes(key, (byte[]) data.object, data.policy);
            }
        }

        private void onCacheBytes(String key, byte[] object, ForcedCachePolicy policy) {
            Cache.Entry rv = computeForcedCache(object, policy);
            mDiskCache.put(key, rv);
        }

        private void onCacheNetworkResponse(String key, NetworkResponse object, ForcedCachePolicy policy) {
            Cache.Entry rv = computeForcedCache(object, policy);
            mDiskCache.put(key, rv);
        }

        private void onCacheBitmap(String key, Bitmap object, ForcedCachePolicy policy) {
            final ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // The bitmap is stored as PNG, which is lossless, so the quality argument of 0 has no
            // effect on the bytes kept.
            object.compress(Bitmap.CompressFormat.PNG, 0, bao);
            Cache.Entry rv = computeForcedCache(bao.toByteArray(), policy);
            mDiskCache.put(key, rv);
        }

        private String getCacheKey(String url) {
            int indexOf = url.indexOf("http");
            if (indexOf > 0) {
                return url.substring(indexOf);
            }
            return url;
        }
    }

    /**
     * The immutable payload carried in Message.obj to ForcedCacheTask: the key, which may be
     * URL-based, the object to store and its expiry policy.
     */
    private static class ForcedCacheData {
        public final String key;
        public final Object object;
        public final ForcedCachePolicy policy;

        private ForcedCacheData(String key, Object object, ForcedCachePolicy policy) {
            this.key = key;
            this.object = object;
            this.policy = policy;
        }
    }
}
