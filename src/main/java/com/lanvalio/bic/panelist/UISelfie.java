/*
 * Runs the selfie screen: a front-camera preview, a face analyzer that decides whether the capture
 * button is enabled, and a capture step that crops, saves and then asks the user to keep or retake
 * the photo. onViewCreated builds the ImageCapture use case, and onResume binds it once camera
 * permission is granted; the preview is built in a posted runnable and bound with capture. The
 * first preview output with a non-zero size creates the SelfieAnalyzer and binds an ImageAnalysis
 * use case. Analyzer callbacks drive the title and button, and the mGlobal* rects and mImageMatrix
 * are scratch state shared by the face mapping and the crop.
 */
package com.lanvalio.bic.panelist;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.core.CameraX;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureConfig;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.lanvalio.bic.panelist.camera.common.AutoFitPreview;
import com.lanvalio.bic.panelist.camera.common.AutoFitPreviewBuilder;
import com.lanvalio.bic.panelist.camera.common.Constants;
import com.lanvalio.bic.panelist.camera.common.ImageUtils;
import com.lanvalio.bic.panelist.camera.common.PreviewOverlay;
import com.lanvalio.bic.panelist.camera.selfie.SelfieAnalyzer;
import com.lanvalio.bic.panelist.camera.selfie.SelfieAnalyzerListener;
import com.lanvalio.bic.panelist.model.Names;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.bic.panelist.view.ShaverCameraPermission;

import java.io.File;

import javax.annotation.Nonnull;

public class UISelfie extends UIBase implements SelfieAnalyzerListener {

    private final static String DTAG = "UISelfie";

    // Global
    private boolean allowInvalidSelfie = false;
    /**
     * Cached root view; onCreateView returns it on later calls, so inflation and the status bar
     * offsets happen only once per fragment instance.
     */
    private View mView = null;
    private TextureView mTextureView = null;
    private ViewGroup mSelfieImagesContainer = null;
    private TextView mSelfieTitle = null;
    private View mSelfieCaptureBtn = null;
    private View mSelfiePreviewRoot = null;
    private View mSelfiePreviewGuide = null;
    private PreviewOverlay mSelfiePreviewOverlay = null;
    private View mSelfieCapturedRoot = null;
    private ImageView mSelfieCaptured = null;
    /**
     * Stays true until a bindToLifecycle call has run; onResume checks it so later resumes do not
     * bind again. In the posted branch it is cleared only when the runnable runs.
     */
    private boolean useCasesNotBound = true;

    // Controller
    private ShaverCameraPermission mPermissionController = null;
    /**
     * Created in the preview output listener at the first non-zero texture size; onSelfieCaptured
     * uses it to save the cropped image.
     */
    private SelfieAnalyzer mSelfieAnalyzer = null;
    private AutoFitPreview mPreview = null;
    private ImageCapture mImageCapture = null;
    /**
     * Non-null only after the preview listener has built and bound it, and the listener uses that
     * to ignore repeated size updates.
     */
    private ImageAnalysis mImageAnalysis = null;

    // Allocate stuff only once...
    private final Point mGlobalOffset = new Point();
    /**
     * These scratch objects are overwritten on every face callback and every crop, so analysis
     * frames allocate no new rects or matrices.
     */
    private final Rect mGlobalBounds = new Rect();
    private final Rect mSelfiePreviewGuideBounds = new Rect(0 , 0, 0 , 0);
    private final Rect mSelfiePreviewOverlayBounds = new Rect(0, 0, 0, 0);
    /**
     * Maps face rects from analyzer image coordinates into overlay view coordinates in
     * onSelfieFaceDetected.
     */
    private final Matrix mImageMatrix = new Matrix();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        Log.i(DTAG, "onCreateView()");

        // A reused view keeps its earlier status bar offsets, so returning early avoids applying
        // the offset a second time.
        if (mView != null)
            return mView;

        // Inflate the selfie layout
        mView = inflater.inflate(R.layout.selfie, container, false);

        // Offset the title container to display title correctly
        offsetStatusBar(mView.findViewById(R.id.selfie_title_container));

        // Offset the title capture to match the capture preview
        offsetStatusBar(mView.findViewById(R.id.selfie_captured_title));

        return mView;
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {

        Log.i(DTAG, "onViewCreated()");

        // Resources are needed only to read the selfie_allow_invalid flag below.
        final Resources res = view.getContext().getResources();

        // Images container
        mSelfieImagesContainer = view.findViewById(R.id.selfie_images_container);

        // Preview
        mSelfiePreviewRoot = view.findViewById(R.id.selfie_preview_root);
        mSelfiePreviewOverlay = view.findViewById(R.id.selfie_preview_overlay);

        // Capture
        mSelfieCapturedRoot = view.findViewById(R.id.selfie_captured_root);

        // Guide
        mSelfiePreviewGuide = view.findViewById(R.id.selfie_preview_guide);

        // Instruction
        mSelfieTitle = view.findViewById(R.id.selfie_title);

        // Capture Button
        mSelfieCaptureBtn = view.findViewById(R.id.selfie_btn_capture);

        // Settings
        allowInvalidSelfie = res.getBoolean(R.bool.selfie_allow_invalid);

        // View
        mSelfieCaptured = view.findViewById(R.id.selfie_captured);

        // Controller stuff
        mPermissionController = view.findViewById(R.id.selfie_camera_permission);
        // The controller is only configured here; its request() is called in onResume before any
        // camera use case is bound.
        mPermissionController
                .setFragment(this)
                .setHelp(R.string.SHAVER_PERMISSION_MESSAGE)
                .setPreRationaleIcon(R.drawable.ic_qr_scanner_camera_permission_accent)
                .setPreRationaleHelp(R.string.SHAVER_PERMISSION_MESSAGE);

        // Register button listener
        view.findViewById(R.id.selfie_btn_capture).setOnClickListener(mOnClickListener);
        // All three buttons share one listener that dispatches on view id.
        view.findViewById(R.id.selfie_captured_btn_no).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.selfie_captured_btn_yes).setOnClickListener(mOnClickListener);

        // Camera stuff
        if (mImageCapture == null) {

            // Built only when null, so a recreated view reuses the same capture use case, which
            // onResume binds again.
            ImageCaptureConfig config = new ImageCaptureConfig.Builder()
                    .setLensFacing(CameraX.LensFacing.FRONT /* For selfie */)
                    .setCaptureMode(ImageCapture.CaptureMode.MAX_QUALITY)
                    .build();
            mImageCapture = new ImageCapture(config);

        }
        // The TextureView is read later by the posted preview setup, once layout has run.
        mTextureView = view.findViewById(R.id.selfie_preview);

    }

    @Override
    public void onResume() {
        super.onResume();


        Log.i(DTAG, "onResume()");

        // Check permissions
        if (!mPermissionController.request()) {
            // Returning here skips the keep-screen-on call and all binding, so nothing is bound
            // until a resume where request() returns true.
            Log.i(DTAG, "Camera permission not yet granted");
            return;
        }

        // Prevent from device screen to turn off
        keepScreenStateOn();

        // Already started...
        if (!useCasesNotBound)
            return;

        // The first bind goes through the posted runnable; later resumes, with mPreview already
        // set, bind all three use cases directly.
        Log.i(DTAG, "Bounding use cases...");

        // The preview use case is built on view post so that the preview view is ready
        if (mPreview == null) {

            // Delay preview configuration to preview view res is ready,
            // will call use case binding...
            mView.post(new Runnable() {
                @Override
                public void run() {

                    // Compromise between 16:9 and 3:2 ...
                    PreviewConfig config = new PreviewConfig.Builder()
                            .setLensFacing(CameraX.LensFacing.FRONT)
                            .setTargetAspectRatio(Constants.TARGET_ASPECT_RATIO_43)
                            .setTargetRotation(0) /* Portrait orientation */
                            .build();

                    // Build simple preview
                    mPreview = AutoFitPreviewBuilder.Companion.build(config, mTextureView);
                    // The update listener creates the analyzer and the analysis use case once the
                    // preview reports a usable texture size.
                    mPreview.setOutputUpdateListener(mOnPreviewOutputUpdateListener);

                    // Only capture and preview are bound here; ImageAnalysis is bound on its own
                    // by the preview output listener.
                    CameraX.bindToLifecycle(UISelfie.this, mImageCapture, mPreview);
                    useCasesNotBound = false;
                }
            });

        } else {

            // Rebinding after the first start includes mImageAnalysis, which the preview listener
            // creates.
            CameraX.bindToLifecycle(this, mImageCapture, mImageAnalysis, mPreview);
            useCasesNotBound = false;

        }

    }

    @Override
    public void onPause() {

        Log.i(DTAG, "onPause()...");

        super.onPause();

    }

    @Override
    public void onDestroy() {

        Log.i(DTAG, "onDestroy()");

        // Pairs with keepScreenStateOn in onResume, so the screen stays on until the fragment is
        // destroyed.
        releaseScreenStateOn();

        super.onDestroy();

    }

    // Selfie analyzer listener

    @Override
    public void onSelfieMultipleFaces() {
        // With several faces, the button is enabled only when the selfie_allow_invalid setting is
        // true, and the overlay is cleared.
        mSelfieTitle.setText(R.string.SHAVER_FACE_MULTIPLE_FACE);
        UIUtils.setBtnEnabled(mSelfieCaptureBtn, allowInvalidSelfie);
        mSelfiePreviewOverlay.clear();
    }

    @Override
    public void onSelfieNoFace() {
        // Same handling as for several faces, but the title asks the user to align the face.
        mSelfieTitle.setText(R.string.SHAVER_FACE_ALIGN);
        UIUtils.setBtnEnabled(mSelfieCaptureBtn, allowInvalidSelfie);
        mSelfiePreviewOverlay.clear();
    }

    @Override
    public void onSelfieFaceDetected(RectF image, RectF face) {

        // Dimensions of the analyzed image, in the same coordinates as the face rect.
        final float width = image.width();
        final float height = image.height();

        // The root's global offset turns the guide's global rect into coordinates relative to the
        // preview root, which is the space the mapped face box is compared in.
        mSelfiePreviewRoot.getGlobalVisibleRect(mGlobalBounds, mGlobalOffset);
        mSelfiePreviewGuide.getGlobalVisibleRect(mSelfiePreviewGuideBounds);
        mSelfiePreviewGuideBounds.offset(-mGlobalOffset.x, -mGlobalOffset.y);

        final RectF bounds = new RectF(mSelfiePreviewGuideBounds);

        mSelfiePreviewOverlay.getGlobalVisibleRect(mSelfiePreviewOverlayBounds);
        mSelfiePreviewOverlayBounds.offset(-mGlobalOffset.x, -mGlobalOffset.y);

        // The overlay's centre is the pivot for the horizontal flip below.
        final float w = (float) mSelfiePreviewOverlay.getWidth();
        final float h = (float) mSelfiePreviewOverlay.getHeight();
        final float px = w / 2.f;
        final float py = h / 2.f;

        final float sx;
        final float sy;
        final float tx;
        final float ty;

        // Compares aspect ratios without dividing: width/height > w/h means the image is wider
        // than the overlay. For example, a 480x640 image on a 1080x1920 overlay gives 921600 >
        // 691200, so sx = 1920/640 = 3 and tx = (1080 - 1440)/2 = -180. The image fills the height
        // and its overflow is split evenly on both sides.
        if ((width * h) > (w * height)) {

            sx = h / height;
            sy = sx;

            tx = (w - width * sx) * 0.5f;
            ty = 0.f;

        }
        else {

            // Otherwise the image fits the width and is centred vertically, with ty taking the
            // negative or positive slack.
            sx = w / width;
            sy = sx;

            tx = 0.f;
            ty = (h - height * sx) * 0.5f;

        }

        // The steps run in order: scale to the overlay, shift by the centring offset plus half a
        // pixel, then flip x about the overlay centre (x' = w - x). Reordering them would move the
        // box.
        mImageMatrix.reset();
        mImageMatrix.setScale(sx, sy);
        mImageMatrix.postTranslate(tx + 0.5f, ty + 0.5f);
        mImageMatrix.postScale(-1.f, 1.f, px, py);

        // mapRect overwrites the caller's face rect in place with overlay coordinates.
        mImageMatrix.mapRect(face);

        // Alignment alone decides the button here; allowInvalidSelfie is not consulted once
        // exactly one face is found.
        final boolean aligned = hasFaceAligned(bounds, face);
        mSelfieTitle.setText(aligned ? R.string.SHAVER_TAKE_A_SELFIE : R.string.SHAVER_FACE_ALIGN);
        UIUtils.setBtnEnabled(mSelfieCaptureBtn, aligned);

    }

    // Internals

    private void onSelfieCapture() {

        // Asynchronous: the result arrives in mImageCapturedListener, either as a frame or as an
        // error.
        mImageCapture.takePicture(mImageCapturedListener);

    }

    private void onSelfieCaptured(Bitmap bitmap) {

        // Keeps only the part of the capture under the on-screen guide.
        final Bitmap captured = getCenterCrop(bitmap);

        mSelfieCaptured.setImageBitmap(captured);

        Log.i(DTAG, "" +
                "Raw " + bitmap.getWidth() + "x" + bitmap.getHeight() +
                " Ratio: " + ((float) bitmap.getWidth() / (float) bitmap.getHeight()));

        Log.i(DTAG, "" +
                "Captured " + captured.getWidth() + "x" + captured.getHeight() +
                " Ratio: " + (float) captured.getWidth() / (float) captured.getHeight());

        // Save the selfie through the selfie analyzer
        final File selfie = new File(Names.SELFIE_FILE_NAME);
        // Saving goes through the analyzer, to the path built from Names.SELFIE_FILE_NAME.
        mSelfieAnalyzer.saveImage(captured, selfie);

        // Go to next screen
        showSelfieCaptured();

    }

    private void onSelfieCapturedSave() {

        Log.i(DTAG, "Selfie captured accepted...");

        // The ShavingSession is activity-scoped, so other screens of the same activity see the
        // same instance.
        final ShavingSession session = new ViewModelProvider(requireActivity()).get(ShavingSession.class);

        // Goes to calibration when the session requires it, otherwise straight to shaving start.
        if (session.isShaverCalibrationRequired()) {

            Navigation.findNavController(mView).navigate(R.id.UIShaverCalibration);

        }
        else {

            Navigation.findNavController(mView).navigate(R.id.UIShavingStart);

        }

    }

    /**
     * Discard only switches back to the preview layout; the use cases stay bound and the saved
     * file is not removed here.
     */
    private void onSelfieCapturedDiscard() {

        // Reset initial view...
        showSelfiePreview();

    }

    private void showSelfieCaptured() {

        // Passes the captured root first and the preview root second; showSelfiePreview passes
        // them in the opposite order.
        showViewGroupChild(mSelfieImagesContainer, mSelfieCapturedRoot, mSelfiePreviewRoot);

    }

    private void showSelfiePreview() {

        showViewGroupChild(mSelfieImagesContainer, mSelfiePreviewRoot, mSelfieCapturedRoot);

    }

    /**
     * Maps the guide rect from overlay coordinates into bitmap pixels with the same
     * fill-and-centre rule as the face mapping, run in reverse and with no mirror step.
     */
    private Bitmap getCenterCrop(Bitmap bitmap) {

        // Get root position for normalization...
        mSelfiePreviewRoot.getGlobalVisibleRect(mGlobalBounds, mGlobalOffset);

        // Normalize overlay rect
        mSelfiePreviewOverlay.getGlobalVisibleRect(mSelfiePreviewOverlayBounds);
        mSelfiePreviewOverlayBounds.offset(-mGlobalOffset.x, -mGlobalOffset.y);

        // Normalize guide rect
        mSelfiePreviewGuide.getGlobalVisibleRect(mSelfiePreviewGuideBounds);
        mSelfiePreviewGuideBounds.offset(-mGlobalOffset.x, -mGlobalOffset.y);

        final float width = bitmap.getWidth();
        final float height = bitmap.getHeight();

        // Uses the overlay's visible rect size, whereas the face mapping uses getWidth and
        // getHeight.
        final float w = (float) mSelfiePreviewOverlayBounds.width();
        final float h = (float) mSelfiePreviewOverlayBounds.height();

        final float sx;
        final float sy;
        final float tx;
        final float ty;

        final Matrix matrix = new Matrix();

        // Example: a 3000x4000 bitmap with a 1080x1920 overlay gives 5760000 > 4320000, so sx =
        // 4000/1920 ≈ 2.083 and tx = (3000 - 2250)/2 = 375. A guide left edge at 100 maps to about
        // 100*2.083 + 375.5 ≈ 583.8.
        if ((width * h) > (w * height)) {

            sx = height / h;
            sy = sx;

            tx = (width - w * sx) * 0.5f;
            ty = 0.f;

        }
        else {

            sx = width / w;
            sy = sx;

            tx = 0.f;
            ty = (height - h * sx) * 0.5f;

        }


        // Crop rectangle
        matrix.reset();
        matrix.setScale(sx, sy);
        matrix.postTranslate(tx + 0.5f, ty + 0.5f);

        // Scale to crop
        final RectF cropRect = new RectF(mSelfiePreviewGuideBounds);
        matrix.mapRect(cropRect);

        // Edges are rounded to whole pixels; Bitmap.createBitmap throws IllegalArgumentException
        // if the rect falls outside the bitmap.
        final Rect crop = new Rect(
                Math.round(cropRect.left), Math.round(cropRect.top),
                Math.round(cropRect.right), Math.round(cropRect.bottom));

        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());

    }


    /**
     * Each gap between the box and the guide is taken as a fraction of the guide's width or
     * height. Every gap must be positive, so the box lies strictly inside the guide, with left ≤
     * 10%, right ≤ 90%, top ≤ 20% and bottom ≤ 80%. With a 1000-wide guide, a box 50 px from its
     * left passes (0.05), while 150 px fails (0.15).
     */
    private boolean hasFaceAligned(RectF bounds, RectF box) {

        final float dB = bounds.bottom - box.bottom;
        final float dR = bounds.right - box.right;
        final float dL = box.left - bounds.left;
        final float dT = box.top - bounds.top;

        final float rL = dL / bounds.width();
        final float rR = dR / bounds.width();
        final float rT = dT / bounds.height();
        final float rB = dB / bounds.height();

        return (rL > 0.f) && (rL <= 0.10f) && (rR > 0.f) && (rR <= 0.90f) &&
               (rT > 0.f) && (rT <= 0.20f) && (rB > 0.f) && (rB <= 0.80f);

    }

    /**
     * One listener serves the capture, retake and accept buttons, told apart by view id.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final int id = v.getId();

            if (id == R.id.selfie_btn_capture) {

                onSelfieCapture();

            }
            else if (id == R.id.selfie_captured_btn_no) {

                onSelfieCapturedDiscard();

            }
            else if (id == R.id.selfie_captured_btn_yes) {

                onSelfieCapturedSave();

            }

        }

    };

    private final ImageCapture.OnImageCapturedListener mImageCapturedListener = new ImageCapture.OnImageCapturedListener() {

        // The proxy is decoded with its rotation before close(), because the bitmap is built from
        // it; closing right after frees the frame before the crop and save work.
        @Override
        public void onCaptureSuccess(ImageProxy imageProxy, int rotationDegrees) {

            // Convert
            final Bitmap bitmap = ImageUtils.Companion.decodeBitmap(imageProxy, rotationDegrees);

            // Release the frame as soon as possible...
            imageProxy.close();

            // Save the selfie
            onSelfieCaptured(bitmap);

        }

        @Override
        public void onError(@Nonnull ImageCapture.ImageCaptureError imageCaptureError, @Nonnull String message, Throwable cause) {

            // Errors are only logged; the screen stays on the preview and the button keeps its
            // state.
            Log.i(DTAG, "Error on image on capture: " + imageCaptureError);
            Log.i(DTAG, "Error message on image capture : " + message);

            // The cause is optional, so the stack trace is logged only when one is given.
            if (cause == null)
                return;

            Log.e(DTAG, "Exception on image capture", cause);

        }

    };

    /**
     * Sets up analysis lazily because the analyzer needs the preview's texture size as its target
     * size.
     */
    private final Preview.OnPreviewOutputUpdateListener mOnPreviewOutputUpdateListener = new Preview.OnPreviewOutputUpdateListener() {

        @Override
        public void onUpdated(Preview.PreviewOutput output) {

            final Size size = output.getTextureSize();

            // A zero size is skipped and the listener waits for a later update.
            if ((size.getWidth() == 0) || (size.getHeight() == 0)) {

                Log.i(DTAG, "Preview size invalid for the moment: " + size);
                return;

            }

            // Looks like we get multiple callback even there has not be any
            // texture size changes...
            if (mImageAnalysis != null) {

                // Repeated updates must not create a second analyzer or bind a second analysis use
                // case.
                Log.i(DTAG, "Image analysis already allocated...");
                return;

            }

            // Prepare selfie analyzer
            mSelfieAnalyzer = new SelfieAnalyzer(UISelfie.this).setTargetSize(size);

            // Add observer so that we'll be able to run analysis
            getLifecycle().addObserver(mSelfieAnalyzer);

            // For super simplicity, handle image analysis pipe after preview builder direct call
            // It's work for simple use case, just need to be sure to respect update frequency
            // and to break pipe if the configuration changed...
            mImageAnalysis = new ImageAnalysis(mSelfieAnalyzer.getConfig());
            // The analyzer is both a lifecycle observer and the frame analyzer, and its own config
            // sets up the use case.
            mImageAnalysis.setAnalyzer(mSelfieAnalyzer);

            // Bound to the same fragment lifecycle as preview and capture, so all three follow it
            // together.
            CameraX.bindToLifecycle(UISelfie.this, mImageAnalysis);

        }

    };

}
