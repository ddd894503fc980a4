/*
 * Gives typed access to the selfie layout: a camera-permission view and a FrameLayout inside a
 * CoordinatorLayout root. inflate loads the layout and defers to bind, which resolves the two
 * children and wraps them together with the root. A binding is never returned with a view missing.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.view.ShaverCameraPermission;

public final class SelfieBinding implements ViewBinding {
  /**
   * The same object as selfieRoot, and the one getRoot returns.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ShaverCameraPermission selfieCameraPermission;

  @NonNull
  public final FrameLayout selfieImagesContainer;

  @NonNull
  public final CoordinatorLayout selfieRoot;

  private SelfieBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ShaverCameraPermission selfieCameraPermission,
      @NonNull FrameLayout selfieImagesContainer, @NonNull CoordinatorLayout selfieRoot) {
    this.rootView = rootView;
    this.selfieCameraPermission = selfieCameraPermission;
    this.selfieImagesContainer = selfieImagesContainer;
    this.selfieRoot = selfieRoot;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelfieBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelfieBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater call always uses attachToRoot false. When attachToParent is true the root is
    // added afterwards, so parent must then be non-null.
    View root = inflater.inflate(R.layout.selfie, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelfieBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups run for the permission view first, then for the images container. A break leaves
    // id on the first one not found, and that id names the view in the exception.
    missingId: {
      id = R.id.selfie_camera_permission;
      ShaverCameraPermission selfieCameraPermission = ViewBindings.findChildViewById(rootView, id);
      if (selfieCameraPermission == null) {
        break missingId;
      }

      id = R.id.selfie_images_container;
      FrameLayout selfieImagesContainer = ViewBindings.findChildViewById(rootView, id);
      if (selfieImagesContainer == null) {
        break missingId;
      }

      // The cast needs no lookup, so only the two searched views can trigger the missing-id path.
      CoordinatorLayout selfieRoot = (CoordinatorLayout) rootView;

      return new SelfieBinding((CoordinatorLayout) rootView, selfieCameraPermission,
          selfieImagesContainer, selfieRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
