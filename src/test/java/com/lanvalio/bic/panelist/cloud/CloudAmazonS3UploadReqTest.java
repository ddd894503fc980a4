/*
 * Tests CloudManager.uploadAwsFile against local HTTP servers. The AWS URL setting is pointed at
 * the server, a small journal file is written to the app's files directory, and a
 * CloudEventListener filtered on that file records which outcome arrives. The first test rebuilds
 * the signature from the request's own Date header and the secret string resource, then compares
 * it with the Authorization header. The second uses S3Server with a literal secret in place of the
 * aws_secret_key resource and expects an authentication failure with nothing stored.
 */
package com.lanvalio.bic.panelist.cloud;

import android.app.Application;
import android.os.Looper;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.lanvalio.bic.panelist.APPSettingsManager;
import com.lanvalio.bic.panelist.R;
import com.lanvalio.stubs.S3Server;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The journal's upload: a PUT signed with AWS signature version 2. */
@RunWith(RobolectricTestRunner.class)
public class CloudAmazonS3UploadReqTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private File journal() throws Exception {
        // The file name ends up as the last part of the signed resource path and of the request
        // URI.
        File file = new File(app.getFilesDir(), "20231114_221320_smartshaverdemo_aa-bb_none-none_none.raw");
        // The \0 escapes write NUL characters into the body, so the upload is compared as bytes,
        // not as text.
        Files.write(file.toPath(), "SHAV02\0\0journal".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Volley answers on the main looper: idle it until an event came (at most 10 s). */
    private static String await(AtomicReference<String> event) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit. The loop ends as soon as any outcome is set,
        // and returns null if none came.
        for (int i = 0; i < 500 && event.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return event.get();
    }

    private static AtomicReference<String> listen(File file) {
        AtomicReference<String> event = new AtomicReference<>();
        // Each callback compares against this file, so outcomes for other files are ignored. The
        // Object callbacks use file.equals(f), which gives false rather than an exception for a
        // null argument.
        CloudManager.register(new CloudEventListener() {
            @Override public void onAwsUploadSuccess(File f) { if (f.equals(file)) event.set("success"); }
            @Override public void onServerAuthFailure(Object f) { if (file.equals(f)) event.set("auth failure"); }
            @Override public void onServerError(Object f) { if (file.equals(f)) event.set("error"); }
            @Override public void onServerTimeout(Object f) { if (file.equals(f)) event.set("timeout"); }
        });
        return event;
    }

    @Test
    public void signsTheVerbTypeDateAndBucketPathWithTheSecret() throws Exception {
        AtomicReference<Headers> headers = new AtomicReference<>();
        AtomicReference<String> path = new AtomicReference<>();
        AtomicReference<byte[]> body = new AtomicReference<>();
        // Port 0 lets the system choose a free port, and server.getAddress() then gives the real
        // one for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            headers.set(exchange.getRequestHeaders());
            path.set(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            body.set(ByteStreams.toByteArray(exchange.getRequestBody()));
            // Status 200 with length -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            APPSettingsManager.getInstance(app).getSettings().setAwsUrl("http://127.0.0.1:" + server.getAddress().getPort());
            File file = journal();
            AtomicReference<String> event = listen(file);
            CloudManager.getInstance(app).uploadAwsFile(file);

            assertEquals("success", await(event));
            // The expected path is the bucket, then the data/ prefix, then the file name.
            String resource = "/example-upload-bucket/data/" + file.getName();
            assertEquals("PUT " + resource, path.get());
            assertArrayEquals(Files.readAllBytes(file.toPath()), body.get());
            String date = headers.get().getFirst("Date");
            // parse throws if the Date header is not in this form, which fails the test. The
            // parsed value itself is not used.
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(date);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(app.getString(R.string.aws_secret_key).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // The string to sign is the verb, an empty line, the content type, the date and the
            // resource, joined by newlines. It is signed with HMAC-SHA1 under the secret and the
            // result is Base64 encoded.
            String signature = BaseEncoding.base64().encode(mac.doFinal(
                    ("PUT\n\napplication/octet-stream\n" + date + "\n" + resource).getBytes(StandardCharsets.UTF_8)));
            assertEquals("AWS " + app.getString(R.string.aws_access_key) + ":" + signature,
                    headers.get().getFirst("Authorization"));
            assertEquals("application/octet-stream", headers.get().getFirst("Content-Type"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aRefusedSignatureIsAnAuthenticationFailureOfThatFile() throws Exception {
        // try-with-resources closes S3Server when the test ends.
        try (S3Server s3 = new S3Server(app.getString(R.string.aws_access_key), "not-the-app-secret")) {
            APPSettingsManager.getInstance(app).getSettings().setAwsUrl(s3.url());
            File file = journal();
            AtomicReference<String> event = listen(file);
            CloudManager.getInstance(app).uploadAwsFile(file);

            assertEquals("auth failure", await(event));
            // The refused PUT must leave no object stored.
            assertTrue(s3.objects.isEmpty());
        }
    }
}
