/*
 * Runs the data-collection screen end to end with a ShaverStandIn shaver and base and a local
 * S3Server. collectAndCheck saves both addresses and the S3 URL, then puts a QR code and a cloud
 * session on the shared ShavingSession as the sign-in would. It navigates to the screen and runs
 * ShaverStandIn until the questionnaire appears. It then checks that the shaver's recordings are
 * cleared and that one object was stored, equal to the local journal of that name, and parses that
 * journal record by record. The two tests differ only in a data-collect state set before the
 * screen is built.
 */
package com.lanvalio.bic.panelist;

import android.Manifest;
import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.gson.Gson;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;
import com.lanvalio.bic.panelist.cloud.CloudSession;
import com.lanvalio.bic.panelist.model.ShaverDataCollectState;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.stubs.Host;
import com.lanvalio.stubs.S3Server;
import com.lanvalio.stubs.ble.ShaverStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UIShaverDataCollectTest {

    /**
     * Each byte is i * seed cut to 8 bits, giving a known pattern; samples(3, 7) is {0, 7, 14}.
     */
    private static byte[] samples(int count, int seed) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) b[i] = (byte) (i * seed);
        return b;
    }

    /**
     * The shaver's last session and the base's log since five minutes before it are read, written
     * as the SHAV02 journal (8-byte header, then records [type u8][length u32 LE][value]), and that
     * journal is what S3 stores; then the shaver's sessions are reset and the questionnaire follows.
     */
    @Test
    public void collectsTheShaveIntoTheJournalAndUploadsIt() throws Exception {
        collectAndCheck(null);
    }

    /** A screen built again after an earlier one finished the transfer collects the shave anew. */
    @Test
    public void screenBuiltAfterTheTransferCollectsAgain() throws Exception {
        collectAndCheck(ShaverDataCollectState.DATA_COLLECT_STATE_BLE_COMPLETE);
    }

    private void collectAndCheck(ShaverDataCollectState leftByAnEarlierScreen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShaverStandIn.bluetoothOn(app);
        ShaverStandIn shaver = ShaverStandIn.shaver("18:B7:9E:00:07:11", -60);
        ShaverStandIn base = ShaverStandIn.base("18:B7:9E:00:07:12", -60);
        ShaverStandIn.Recording shave = new ShaverStandIn.Recording();
        shave.startMs = 1_700_000_000_000L;
        shave.stopMs = 1_700_000_120_000L;
        // 6 * 40 = 240 acc bytes, which the info record must report as 40 at offset 24. The 12 *
        // 15 = 180 mag bytes must show as 15 at offset 36.
        shave.acc = samples(6 * 40, 7);
        shave.mag = samples(12 * 15, 3);
        // An empty recording is placed before the real one, so only the last recording can produce
        // the expected values.
        shaver.recordings.add(new ShaverStandIn.Recording());
        shaver.recordings.add(shave);
        // These go into the info record as six shorts from offset 40, mins first, so -120 is at 40
        // and 900 is at 50.
        shaver.magMin = new short[]{-120, 40, 300};
        shaver.magMax = new short[]{-80, 60, 900};
        // One sample a minute from 10 minutes before the shave: the 5 before it and later are read
        byte[] log = samples(4 * 20, 5);
        // 80 bytes / 4 = 20 samples, 60 s apart, starting 600 s before the shave's start in
        // seconds. Starting at start - 300 skips 5 samples, 20 bytes, and leaves 15 samples.
        base.logBase(1_700_000_000L - 600, 60, log);

        APPSettings settings = APPSettingsManager.getInstance(app).getSettings();
        settings.setShaver(shaver.device.getAddress());
        settings.setShaverBase(base.device.getAddress());
        // try-with-resources closes the server after the checks; it is built with the key strings
        // the app reads from its resources.
        try (S3Server s3 = new S3Server(app.getString(R.string.aws_access_key), app.getString(R.string.aws_secret_key))) {
            settings.setAwsUrl(s3.url());
            Host host = Host.launch();
            ShavingSession session = new ViewModelProvider(host.activity).get(ShavingSession.class);
            Gson gson = new Gson();
            // As the sign-in left them (UIMain checked this QR code then)
            ReflectionHelpers.setField(LiveData.class, ReflectionHelpers.getField(session, "mQrCodeData"), "mData",
                    gson.fromJson("{\"Id\":\"qr-711\",\"User\":{\"Id\":\"panelist-711\",\"UserType\":\"PANELIST\"}}", QrCodeContent.class));
            session.setCloudSession(gson.fromJson("{\"id\":\"S-711\",\"timestamp\":1700000000000}", CloudSession.class));
            if (leftByAnEarlierScreen != null) {
                session.setShaverDataCollectState(leftByAnEarlierScreen);
                // The idle lets any posted change to the state settle before the screen is built.
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            NavController nav = Navigation.findNavController(host.activity, R.id.main_activity_navigation_host_fragment);
            nav.navigate(R.id.UIShaverDataCollection);
            // Up to 300 rounds of run(200) and a 10 ms sleep, ending early once the questionnaire
            // is the current screen.
            for (int i = 0; i < 300 && nav.getCurrentDestination().getId() != R.id.UIQuestionnaireAfter; i++) {
                ShaverStandIn.run(200);
                Thread.sleep(10);
            }

            assertEquals(R.id.UIQuestionnaireAfter, nav.getCurrentDestination().getId());
            assertTrue(shaver.recordings.isEmpty());
            assertEquals(1, s3.objects.size());
            String key = s3.objects.keySet().iterator().next();
            String name = key.substring("/example-upload-bucket/data/".length());
            // The name ends with the shaver and base addresses, lowercased and without colons, in
            // that order.
            assertTrue(name, name.endsWith("_smartshaverdemo_18b79e000711-18b79e000712_none-none_none.raw"));
            byte[] journal = s3.objects.get(key);
            // The uploaded bytes must equal the journal kept under LOGDIR with the same name.
            assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Path.of(
                    com.lanvalio.appkit.GenericSettingsManager.LOGDIR, name)), journal);

            ByteBuffer in = ByteBuffer.wrap(journal).order(ByteOrder.LITTLE_ENDIAN);
            assertArrayEquals("SHAV02\0\0".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(journal, 8));
            in.position(8);
            List<Integer> types = new ArrayList<>();
            List<ByteBuffer> values = new ArrayList<>();
            // Each pass reads a type byte, a little-endian length and that many value bytes, until
            // no bytes remain.
            while (in.hasRemaining()) {
                types.add(in.get() & 0xFF);
                byte[] value = new byte[in.getInt()];
                in.get(value);
                values.add(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN));
            }
            // Exactly seven records in this order; 245 is not among them.
            assertEquals(List.of(241, 242, 243, 244, 246, 247, 248), types);
            assertTrue(new String(values.get(0).array()).contains("accSamples=40, magFreq=20"));
            ByteBuffer info = values.get(1);
            assertEquals(52, info.capacity());
            // Start and stop times in ms sit at offsets 0 and 8.
            assertEquals(shave.startMs, info.getLong(0));
            assertEquals(shave.stopMs, info.getLong(8));
            assertEquals(100, info.getInt(16));
            assertEquals(40, info.getInt(24));
            assertEquals(15, info.getInt(36));
            assertEquals(-120, info.getShort(40));
            assertEquals(900, info.getShort(50));
            assertArrayEquals(shave.acc, values.get(2).array());
            assertArrayEquals(shave.mag, values.get(3).array());
            ByteBuffer baseInfo = values.get(4);
            assertEquals(16, baseInfo.capacity());
            // First base sample time in seconds, the 60 s interval and 15 samples, matching the
            // arithmetic at logBase.
            assertEquals(1_700_000_000L - 300, baseInfo.getLong(0));
            assertEquals(60, baseInfo.getInt(8));
            assertEquals(15, baseInfo.getInt(12));
            // Bytes from sample 5 on, offsets 20 to 80, so 60 bytes.
            assertArrayEquals(Arrays.copyOfRange(log, 4 * 5, log.length), values.get(5).array());
            String description = new String(values.get(6).array(), StandardCharsets.UTF_8);
            // The description JSON carries the session id, the base address in file-name form and
            // the user id.
            assertTrue(description, description.contains("\"SessionId\":\"S-711\"")
                    && description.contains("\"HwAddr\":\"18b79e000712\"") && description.contains("\"Id\":\"panelist-711\""));
        }
    }
}
