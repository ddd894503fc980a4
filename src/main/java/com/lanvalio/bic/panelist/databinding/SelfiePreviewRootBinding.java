/*
 * Resolves the views of the selfie_preview_root layout under a ConstraintLayout root: a
 * TextureView for the camera preview, a PreviewOverlay, a capture control, guide and overlay
 * views, and title views. The inflate overloads create the view hierarchy and pass it to bind.
 * bind finds nine children by id, casts the root, and hands the root and those views to the
 * private constructor. A binding therefore exists only when the layout contains every one of these
 * views with its declared type.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.camera.common.PreviewOverlay;

public final class SelfiePreviewRootBinding implements ViewBinding {
  /**
   * The same ConstraintLayout instance as selfiePreviewRoot; this field is the one getRoot
   * returns.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View selfieBtnCapture;

  @NonNull
  public final ConstraintLayout selfieBtnContainer;

  @NonNull
  public final View selfieOverlay;

  @NonNull
  public final TextureView selfiePreview;

  @NonNull
  public final ConstraintLayout selfiePreviewContainer;

  @NonNull
  public final View selfiePreviewGuide;

  /**
   * Typed as the app's PreviewOverlay class, so the view with this id in the layout must be that
   * class or a subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final PreviewOverlay selfiePreviewOverlay;

  @NonNull
  public final ConstraintLayout selfiePreviewRoot;

  @NonNull
  public final TextView selfieTitle;

  @NonNull
  public final FrameLayout selfieTitleContainer;

  private SelfiePreviewRootBinding(@NonNull ConstraintLayout rootView,
      @NonNull View selfieBtnCapture, @NonNull ConstraintLayout selfieBtnContainer,
      @NonNull View selfieOverlay, @NonNull TextureView selfiePreview,
      @NonNull ConstraintLayout selfiePreviewContainer, @NonNull View selfiePreviewGuide,
      @NonNull PreviewOverlay selfiePreviewOverlay, @NonNull ConstraintLayout selfiePreviewRoot,
      @NonNull TextView selfieTitle, @NonNull FrameLayout selfieTitleContainer) {
    this.rootView = rootView;
    this.selfieBtnCapture = selfieBtnCapture;
    this.selfieBtnContainer = selfieBtnContainer;
    this.selfieOverlay = selfieOverlay;
    this.selfiePreview = selfiePreview;
    this.selfiePreviewContainer = selfiePreviewContainer;
    this.selfiePreviewGuide = selfiePreviewGuide;
    this.selfiePreviewOverlay = selfiePreviewOverlay;
    this.selfiePreviewRoot = selfiePreviewRoot;
    this.selfieTitle = selfieTitle;
    this.selfieTitleContainer = selfieTitleContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelfiePreviewRootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelfiePreviewRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view; attaching is a separate addView call, so the binding is
    // built from the same root whether or not it was attached. With attachToParent true, a null
    // parent throws.
    View root = inflater.inflate(R.layout.selfie_preview_root, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelfiePreviewRootBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups go in the order written. The first null breaks out with id still set to that
    // view's id, and the views after it are not searched.
    missingId: {
      id = R.id.selfie_btn_capture;
      View selfieBtnCapture = ViewBindings.findChildViewById(rootView, id);
      if (selfieBtnCapture == null) {
        break missingId;
      }

      id = R.id.selfie_btn_container;
      ConstraintLayout selfieBtnContainer = ViewBindings.findChildViewById(rootView, id);
      if (selfieBtnContainer == null) {
        break missingId;
      }

      id = R.id.selfie_overlay;
      View selfieOverlay = ViewBindings.findChildViewById(rootView, id);
      if (selfieOverlay == null) {
        break missingId;
      }

      id = R.id.selfie_preview;
      TextureView selfiePreview = ViewBindings.findChildViewById(rootView, id);
      if (selfiePreview == null) {
        break missingId;
      }

      id = R.id.selfie_preview_container;
      ConstraintLayout selfiePreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (selfiePreviewContainer == null) {
        break missingId;
      }

      id = R.id.selfie_preview_guide;
      View selfiePreviewGuide = ViewBindings.findChildViewById(rootView, id);
      if (selfiePreviewGuide == null) {
        break missingId;
      }

      id = R.id.selfie_preview_overlay;
      PreviewOverlay selfiePreviewOverlay = ViewBindings.findChildViewById(rootView, id);
      if (selfiePreviewOverlay == null) {
        break missingId;
      }

      // The root is cast, not found by id, so selfie_preview_root cannot cause the missing-id
      // exception. A root of another type throws ClassCastException here instead.
      ConstraintLayout selfiePreviewRoot = (ConstraintLayout) rootView;

      id = R.id.selfie_title;
      TextView selfieTitle = ViewBindings.findChildViewById(rootView, id);
      if (selfieTitle == null) {
        break missingId;
      }

      id = R.id.selfie_title_container;
      FrameLayout selfieTitleContainer = ViewBindings.findChildViewById(rootView, id);
      if (selfieTitleContainer == null) {
        break missingId;
      }

      return new SelfiePreviewRootBinding((ConstraintLayout) rootView, selfieBtnCapture,
          selfieBtnContainer, selfieOverlay, selfiePreview, selfiePreviewContainer,
          selfiePreviewGuide, selfiePreviewOverlay, selfiePreviewRoot, selfieTitle,
          selfieTitleContainer);
    }
    // With all nine children present, the method returns before this point. For example, a layout
    // lacking selfie_title_container passes eight lookups, then breaks with id at
    // R.id.selfie_title_container, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
