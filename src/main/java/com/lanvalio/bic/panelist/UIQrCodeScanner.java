/*
 * Shows the rear camera preview in a TextureView and passes camera frames to a QrCodeAnalyzer
 * whose listener is this fragment. onCreate builds the ImageAnalysis use case. onViewCreated
 * resolves the views and the activity-scoped ShavingSession. Once camera permission is granted,
 * onResume binds preview and analysis to the fragment lifecycle a single time. Each detected code
 * is written into the shared session and flagged for shaver calibration, while trackQrCodeBounds
 * and AnimatorBuilder animate an overlay view onto a code's rectangle.
 */
package com.lanvalio.bic.panelist;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.camera.core.CameraX;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.bic.panelist.camera.common.AutoFitPreviewBuilder;
import com.lanvalio.bic.panelist.camera.common.Constants;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeAnalyzer;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeAnalyzerListener;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.bic.panelist.view.ShaverCameraPermission;

import javax.annotation.Nonnull;

@SuppressWarnings("unused")
public class UIQrCodeScanner
        extends UIBase
        implements QrCodeAnalyzerListener {

    private static final String DTAG = "UIQrCodeScanner";

    private TextureView mTextureView = null;
    private ConstraintLayout mScannerContainer;

    /**
     * Reused output buffers for getGlobalVisibleRect; each call overwrites them with the scanner
     * container's screen bounds and top-left offset.
     */
    private final Point mGlobalOffset = new Point();
    private final Rect mGlobalBounds = new Rect();

    private ShavingSession mShavingSession = null;
    private View mView = null;

    private ShaverCameraPermission mPermissionController = null;

    private Preview mPreview = null;
    private View mQrCodeView = null;
    /**
     * Overlay bounds, first in screen coordinates, then shifted into the container's coordinates
     * and widened to the code's aspect ratio.
     */
    private final Rect mQrCodeViewBounds = new Rect();

    private ImageAnalysis mImageAnalysis = null;
    /**
     * Cleared once preview and analysis are bound, so later onResume calls skip binding; it stays
     * true while permission is missing.
     */
    private boolean useCasesNotBound = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(DTAG, "onCreate()");

        // Keeps an existing analysis use case when onCreate runs again on the same instance,
        // instead of creating a second analyzer.
        if (mImageAnalysis == null) {
            QrCodeAnalyzer qrCodeAnalyzer = new QrCodeAnalyzer(this);
            // The analyzer receives this fragment's lifecycle events as an observer.
            getLifecycle().addObserver(qrCodeAnalyzer);
            // The analysis configuration comes from the analyzer itself.
            mImageAnalysis = new ImageAnalysis(qrCodeAnalyzer.getConfig());
            mImageAnalysis.setAnalyzer(qrCodeAnalyzer);
        } else {
            Log.i(DTAG, "Using previous Analysis: " + mImageAnalysis);
        }
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(DTAG, "onCreateView()");

        // The view is inflated once and cached, so offsetStatusBar runs only on first inflation
        // and later calls return the same hierarchy.
        if (mView != null) {
            return mView;
        }
        mView = inflater.inflate(R.layout.qr_scanner, container, false);

        // offset status_bar
        final View title = mView.findViewById(R.id.qr_scanner_title);
        offsetStatusBar(title);

        return mView;
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        Log.i(DTAG, "onViewCreated()");

        final FragmentActivity owner = requireActivity();
        // Scoped to the activity, so other fragments of that activity share this session and the
        // QR code written into it.
        mShavingSession = new ViewModelProvider(owner).get(ShavingSession.class);

        mPermissionController = view.findViewById(R.id.qr_scanner_camera_permission);
        mPermissionController
                .setFragment(this)
                .setHelp(R.string.SHAVER_PERMISSION_MESSAGE)
                .setPreRationaleIcon(R.drawable.ic_qr_scanner_camera_permission_accent)
                .setPreRationaleHelp(R.string.SHAVER_PERMISSION_MESSAGE);

        mScannerContainer = view.findViewById(R.id.qr_scanner_container);

        mQrCodeView = view.findViewById(R.id.qr_scanner_detected_view);
        mTextureView = view.findViewById(R.id.qr_scanner_preview);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(DTAG, "onResume()");

        // request() returns false while permission is missing; binding is then skipped and retried
        // on a later onResume.
        if (!mPermissionController.request()) {
            Log.i(DTAG, "Camera permission not yet granted");
            return;
        }

        keepScreenStateOn();

        // bind preview and analysis use cases to this fragment's lifecycle, once
        if (useCasesNotBound) {
            Log.i(DTAG, "Bounding use cases...");

            if (mPreview == null) {
                // Preview creation is posted so it runs later on the main thread, after work
                // already queued there, such as layout of the TextureView.
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        final PreviewConfig previewConfig = new PreviewConfig.Builder()
                                .setLensFacing(CameraX.LensFacing.BACK)
                                .setTargetAspectRatio(Constants.TARGET_ASPECT_RATIO_43)
                                .setTargetRotation(0)
                                .build();

                        // The preview is kept in mPreview, so a later bind reuses it through the
                        // else branch.
                        mPreview = AutoFitPreviewBuilder.Companion.build(previewConfig, mTextureView);
                        // Inside the anonymous Runnable, UIQrCodeScanner.this is needed to pass
                        // the fragment as lifecycle owner.
                        CameraX.bindToLifecycle(UIQrCodeScanner.this, mPreview, mImageAnalysis);
                        useCasesNotBound = false;
                    }
                });
            } else {
                // Reached when a preview already exists but the flag is still set.
                CameraX.bindToLifecycle(this, mPreview, mImageAnalysis);
                useCasesNotBound = false;
            }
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
        // Pairs with keepScreenStateOn in onResume; the release happens only on destroy, not on
        // pause.
        releaseScreenStateOn();
        super.onDestroy();
    }

    /**
     * Called by the analyzer; the calibration flag and the code are both set on the activity-wide
     * session, again on each detection.
     */
    @Override
    public void onQrCodeDetected(QrCodeContent content, Rect rect) {
        // transfer Qr Code to session
        mShavingSession
                .setShaverCalibrationRequired()
                .setQrCode(content);
    }

    @Override
    public void onQrCodeOut() {
        Log.i(DTAG, "QrCode move out of scene...");
    }

    /**
     * Movement is ignored; the rect is not used.
     */
    @Override
    public void onQrCodeMoved(QrCodeContent qrCodeContent, Rect rect) {
    }

    /**
     * Moves and scales mQrCodeView from its own bounds onto rect. The view's bounds are widened on
     * one axis to match rect's aspect ratio, keeping the centre. Example: bounds 300x300 and rect
     * 200x100 give rectRatio 2 > 1, scale = 300/100 = 3, excess = 200*3-300 = 300, offset 150, so
     * the bounds become 600 wide by 300 high. A zero-height or zero-width rect makes the float
     * ratios Infinity or NaN; it does not throw.
     */
    private void trackQrCodeBounds(Rect rect) {

        // dump preview globalBounds
        mScannerContainer.getGlobalVisibleRect(mGlobalBounds, mGlobalOffset);
        // The overlay's screen bounds are made relative to the container just below, using the
        // offset captured above.
        mQrCodeView.getGlobalVisibleRect(mQrCodeViewBounds);

        // transform Qr Code view bounds relative to the scanner container
        mQrCodeViewBounds.offset(-mGlobalOffset.x, -mGlobalOffset.y);

        Log.i(DTAG, "Global Offset    : " + mGlobalOffset);
        Log.i(DTAG, "Before QrCodeView: " + mQrCodeViewBounds);
        Log.i(DTAG, "Before QrCodeRect: " + rect);

        // Width-to-height ratios decide which axis of the overlay is widened.
        final float rectRatio = rect.width() * 1F / rect.height();
        final float qrCodeViewRatio = mQrCodeViewBounds.width() * 1F / mQrCodeViewBounds.height();
        final float scale;

        // A code wider than the overlay matches heights and widens horizontally; otherwise widths
        // match and it grows vertically, e.g. bounds 300x300 and rect 100x200 give ratio 0.5,
        // scale 3, excess 600-300=300, offset 150, height 600.
        if (rectRatio > qrCodeViewRatio) {
            scale = mQrCodeViewBounds.height() * 1F / rect.height();
            final float excess = rect.width() * scale - mQrCodeViewBounds.width();
            final float offset = excess / 2;
            // The compound assignment casts the float result back to int, dropping any fraction.
            mQrCodeViewBounds.left -= offset;
            mQrCodeViewBounds.right += offset;
        } else {
            scale = mQrCodeViewBounds.width() * 1F / rect.width();
            final float excess = rect.height() * scale - mQrCodeViewBounds.height();
            final float offset = excess / 2;
            mQrCodeViewBounds.top -= offset;
            mQrCodeViewBounds.bottom += offset;
        }

        Log.i(DTAG, "QrCodeView: " + mQrCodeViewBounds);
        Log.i(DTAG, "QrCodeRect: " + rect);
        Log.i(DTAG, "SCALE     : " + scale);

        // move and scale qr code view
        mQrCodeView.setPivotX(0);
        // With both pivots at 0, scaling grows from the top-left corner, the same point that is
        // moved to rect.left and rect.top.
        mQrCodeView.setPivotY(0);

        // X and Y start from the adjusted bounds rather than the view's current position and end
        // at the code's corner, while scale goes from 1 to the computed factor; no duration is
        // set, so the builder applies 0.
        new AnimatorBuilder(mQrCodeView)
                .ofPropertyValuesHolder(
                        PropertyValuesHolder.ofFloat(View.X, mQrCodeViewBounds.left, rect.left),
                        PropertyValuesHolder.ofFloat(View.Y, mQrCodeViewBounds.top, rect.top),
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 1F, scale),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1F, scale))
                .withInterpolator(new AccelerateInterpolator())
                .build()
                .start();
    }

    /**
     * Build Property Animation Helper
     */
    private static class AnimatorBuilder {

        private final View mView;
        /**
         * Passed to setDuration as is, including the default 0.
         */
        private long mDuration = 0;
        /**
         * Only positive delays are applied in build.
         */
        private long mStartDelay = 0;
        /**
         * Set by ofFloat or ofPropertyValuesHolder and used by build without a null check, so one
         * of them must be called first; a second call replaces the earlier animator.
         */
        private Animator mAnimator = null;
        /**
         * Null keeps the animator's default interpolator.
         */
        private Interpolator mInterpolator = null;

        private AnimatorBuilder(View view) {
            mView = view;
        }

        private AnimatorBuilder ofFloat(Property<View, Float> property, float... values) {
            mAnimator = ObjectAnimator.ofFloat(mView, property, values);
            return this;
        }

        private AnimatorBuilder ofPropertyValuesHolder(PropertyValuesHolder... values) {
            mAnimator = ObjectAnimator.ofPropertyValuesHolder(mView, values);
            return this;
        }

        /**
         * Applies the stored settings to the same animator and returns it; calling build twice
         * configures that one object again.
         */
        private Animator build() {
            // configuration
            if (mStartDelay > 0) {
                mAnimator.setStartDelay(mStartDelay);
            }
            mAnimator.setDuration(mDuration);
            if (mInterpolator != null) {
                mAnimator.setInterpolator(mInterpolator);
            }
            return mAnimator;
        }

        private AnimatorBuilder withDuration(long duration) {
            mDuration = duration;
            return this;
        }

        private AnimatorBuilder withStartDelay(long start) {
            mStartDelay = start;
            return this;
        }

        private AnimatorBuilder withInterpolator(Interpolator interpolator) {
            mInterpolator = interpolator;
            return this;
        }
    }
}
