/*
 * Holds typed references to the views of the qr_scanner layout, so callers reach the
 * camera-permission view, the texture preview, the title and the overlay views without repeated
 * lookups. Callers either inflate the layout through one of the two inflate methods or pass an
 * already inflated root to bind. Both routes end in bind, which resolves every child by id and
 * builds the binding. Every field is final and set once in the private constructor, so a returned
 * binding always has all eight views present.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.view.ShaverCameraPermission;

public final class QrScannerBinding implements ViewBinding {
  /**
   * The same CoordinatorLayout object as qrScannerRoot; it is kept private and exposed through
   * getRoot to satisfy ViewBinding.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ShaverCameraPermission qrScannerCameraPermission;

  @NonNull
  public final ConstraintLayout qrScannerContainer;

  @NonNull
  public final View qrScannerDetectedView;

  @NonNull
  public final TextureView qrScannerPreview;

  @NonNull
  public final FrameLayout qrScannerPreviewContainer;

  @NonNull
  public final CoordinatorLayout qrScannerRoot;

  @NonNull
  public final TextView qrScannerTitle;

  @NonNull
  public final View qrScannerUnderlay;

  private QrScannerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ShaverCameraPermission qrScannerCameraPermission,
      @NonNull ConstraintLayout qrScannerContainer, @NonNull View qrScannerDetectedView,
      @NonNull TextureView qrScannerPreview, @NonNull FrameLayout qrScannerPreviewContainer,
      @NonNull CoordinatorLayout qrScannerRoot, @NonNull TextView qrScannerTitle,
      @NonNull View qrScannerUnderlay) {
    this.rootView = rootView;
    this.qrScannerCameraPermission = qrScannerCameraPermission;
    this.qrScannerContainer = qrScannerContainer;
    this.qrScannerDetectedView = qrScannerDetectedView;
    this.qrScannerPreview = qrScannerPreview;
    this.qrScannerPreviewContainer = qrScannerPreviewContainer;
    this.qrScannerRoot = qrScannerRoot;
    this.qrScannerTitle = qrScannerTitle;
    this.qrScannerUnderlay = qrScannerUnderlay;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QrScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QrScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is called with attachToRoot false even when a parent is given, so the parent
    // only supplies layout parameters. Attaching is done by hand below, which means parent must be
    // non-null whenever attachToParent is true, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.qr_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QrScannerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id in id before searching, so after a break the reported id is that
    // of the first view not found. A view that is found but has the wrong type fails instead with
    // a ClassCastException at its assignment.
    missingId: {
      id = R.id.qr_scanner_camera_permission;
      ShaverCameraPermission qrScannerCameraPermission = ViewBindings.findChildViewById(rootView, id);
      if (qrScannerCameraPermission == null) {
        break missingId;
      }

      id = R.id.qr_scanner_container;
      ConstraintLayout qrScannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (qrScannerContainer == null) {
        break missingId;
      }

      id = R.id.qr_scanner_detected_view;
      View qrScannerDetectedView = ViewBindings.findChildViewById(rootView, id);
      if (qrScannerDetectedView == null) {
        break missingId;
      }

      id = R.id.qr_scanner_preview;
      TextureView qrScannerPreview = ViewBindings.findChildViewById(rootView, id);
      if (qrScannerPreview == null) {
        break missingId;
      }

      id = R.id.qr_scanner_preview_container;
      FrameLayout qrScannerPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (qrScannerPreviewContainer == null) {
        break missingId;
      }

      // The root itself is cast rather than searched for, so a root that is not a
      // CoordinatorLayout throws ClassCastException here, and id keeps the previous lookup's
      // value.
      CoordinatorLayout qrScannerRoot = (CoordinatorLayout) rootView;

      id = R.id.qr_scanner_title;
      TextView qrScannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (qrScannerTitle == null) {
        break missingId;
      }

      id = R.id.qr_scanner_underlay;
      View qrScannerUnderlay = ViewBindings.findChildViewById(rootView, id);
      if (qrScannerUnderlay == null) {
        break missingId;
      }

      return new QrScannerBinding((CoordinatorLayout) rootView, qrScannerCameraPermission,
          qrScannerContainer, qrScannerDetectedView, qrScannerPreview,
          qrScannerPreviewContainer, qrScannerRoot, qrScannerTitle, qrScannerUnderlay);
    }
    // This line is reached only through a break. For example, if qr_scanner_preview is absent, the
    // first three lookups succeed, id holds R.id.qr_scanner_preview, and the message ends with
    // that resource's name in the package:id/qr_scanner_preview form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
