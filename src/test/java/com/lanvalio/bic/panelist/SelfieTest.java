/*
 * Grants the camera permission, opens the selfie destination in MainActivity and feeds the front
 * camera images with faces placed at given rectangles, using CameraX.setImage and Faces.image.
 * Face analysis and capture finish asynchronously, so waitFor polls a condition while advancing
 * the main looper. One test captures an aligned face and checks that the saved file is a complete
 * JPEG the same size as the displayed bitmap. The other steps through several face layouts and
 * checks the hint text and whether capture is enabled. tearDown unbinds CameraX and clears the
 * front image so the next test starts without one.
 */
package com.lanvalio.bic.panelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.core.CameraX;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.lanvalio.bic.panelist.model.Names;
import com.lanvalio.stubs.Faces;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SelfieTest {

    /** A face inside the guide, as UISelfie wants it once the front camera's image is mirrored. */
    private static final RectF ALIGNED = new RectF(0.35f, 0.12f, 0.9f, 0.6f);

    private ActivityController<MainActivity> mActivity;
    private View mView;

    @Before
    public void openSelfie() {
        // The permission is granted before the activity is built, so it holds from the selfie
        // screen's first check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup();
        final Fragment host = mActivity.get().getSupportFragmentManager()
                .findFragmentById(R.id.main_activity_navigation_host_fragment);
        NavHostFragment.findNavController(host).navigate(R.id.UISelfie);
        shadowOf(Looper.getMainLooper()).idle();
        mView = host.getChildFragmentManager().getPrimaryNavigationFragment().requireView();
    }

    @After
    public void tearDown() {
        mActivity.pause().stop().destroy();
        CameraX.unbindAll();
        CameraX.setImage(CameraX.LensFacing.FRONT, null);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 20 ms of real time and advances the looper by 50 ms, for up to 250
        // rounds: about 5 s real and 12.5 s of looper time. On timeout it returns without failing
        // and leaves the next assertion to fail.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private String hint() {
        return ((TextView) mView.findViewById(R.id.selfie_title)).getText().toString();
    }

    @Test
    public void alignedFaceIsCapturedAndSavedAsJpeg() throws Exception {
        // Any earlier file is deleted so that waiting for a JPEG cannot be satisfied by a previous
        // run's output.
        final File selfie = new File(Names.SELFIE_FILE_NAME);
        selfie.delete();
        CameraX.setImage(CameraX.LensFacing.FRONT, Faces.image(ALIGNED));
        final View capture = mView.findViewById(R.id.selfie_btn_capture);
        waitFor(() -> hint().equals(mView.getContext().getString(R.string.SHAVER_TAKE_A_SELFIE)));
        assertEquals(mView.getContext().getString(R.string.SHAVER_TAKE_A_SELFIE), hint());

        capture.performClick();
        // Waiting for a complete JPEG, not just for the file to exist, avoids decoding it while it
        // is still partly written.
        waitFor(() -> isJpeg(selfie));

        assertTrue(mView.findViewById(R.id.selfie_captured_root).isShown());
        final Bitmap shown = ((BitmapDrawable) ((ImageView) mView.findViewById(R.id.selfie_captured)).getDrawable()).getBitmap();
        final Bitmap saved = BitmapFactory.decodeFile(selfie.getPath());
        assertTrue(isJpeg(selfie));
        // Equal width and height show that the saved image matches the displayed capture, with no
        // crop or scale between them.
        assertEquals(shown.getWidth(), saved.getWidth());
        assertEquals(shown.getHeight(), saved.getHeight());
    }

    /** Whether the file holds a whole JPEG: its start and end markers. */
    private static boolean isJpeg(File file) {
        try {
            final byte[] b = Files.readAllBytes(file.toPath());
            // A JPEG starts with FF D8 and ends with FF D9, and masking with 0xFF turns the signed
            // bytes into 0..255 before comparing. Files of four bytes or fewer count as not a
            // JPEG.
            return b.length > 4 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8
                    && (b[b.length - 2] & 0xFF) == 0xFF && (b[b.length - 1] & 0xFF) == 0xD9;
        } catch (IOException e) {
            // A missing or unreadable file counts as not yet written, which keeps waitFor polling.
            return false;
        }
    }

    @Test
    public void hintAndCaptureFollowTheFacesInTheFrame() throws Exception {
        final View capture = mView.findViewById(R.id.selfie_btn_capture);
        // Hints line up with frames by index: one aligned face, no face, two faces side by side,
        // and one face low and to the left.
        final String[] expected = {
                mView.getContext().getString(R.string.SHAVER_TAKE_A_SELFIE),
                mView.getContext().getString(R.string.SHAVER_FACE_ALIGN),
                mView.getContext().getString(R.string.SHAVER_FACE_MULTIPLE_FACE),
                mView.getContext().getString(R.string.SHAVER_FACE_ALIGN)};
        final RectF[][] frames = {
                {ALIGNED},
                {},
                {new RectF(0.05f, 0.1f, 0.45f, 0.5f), new RectF(0.55f, 0.1f, 0.95f, 0.5f)},
                {new RectF(0.05f, 0.4f, 0.45f, 0.9f)}};
        for (int i = 0; i < frames.length; i++) {
            // Each frame replaces the front camera's image, and waitFor then gives the analysis
            // time to update the hint.
            CameraX.setImage(CameraX.LensFacing.FRONT, Faces.image(frames[i]));
            final String want = expected[i];
            waitFor(() -> hint().equals(want));
            assertEquals(want, hint());
            // Only the aligned frame at index 0 must leave capture enabled; every other layout
            // disables it.
            assertEquals(i == 0, capture.isEnabled());
        }
    }
}
