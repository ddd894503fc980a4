/*
 * Binds a small layout rooted at a ConstraintLayout that holds a name text, a blink button, a
 * Lottie blink animation and an ImageView for a connecting animation. The inflate overloads lead
 * into bind, which finds the four children by id and throws a NullPointerException naming the
 * first one it cannot find. Unlike the screen bindings, this one has no public field for the root;
 * getRoot is the only way to reach it.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.lanvalio.bic.panelist.R;

public final class ShaverDeviceEntryBinding implements ViewBinding {
  /**
   * Only getRoot exposes this; no public field duplicates it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView shaverDeviceEntryBlinkAnimation;

  @NonNull
  public final TextView shaverDeviceEntryBlinkBtn;

  @NonNull
  public final ImageView shaverDeviceEntryConnectingAnimation;

  @NonNull
  public final TextView shaverDeviceEntryName;

  /**
   * The constructor is private, so every instance passes through bind's null checks first.
   */
  private ShaverDeviceEntryBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView shaverDeviceEntryBlinkAnimation,
      @NonNull TextView shaverDeviceEntryBlinkBtn,
      @NonNull ImageView shaverDeviceEntryConnectingAnimation,
      @NonNull TextView shaverDeviceEntryName) {
    this.rootView = rootView;
    this.shaverDeviceEntryBlinkAnimation = shaverDeviceEntryBlinkAnimation;
    this.shaverDeviceEntryBlinkBtn = shaverDeviceEntryBlinkBtn;
    this.shaverDeviceEntryConnectingAnimation = shaverDeviceEntryConnectingAnimation;
    this.shaverDeviceEntryName = shaverDeviceEntryName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShaverDeviceEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Nothing is attached and no parent shapes the root's layout params; the caller supplies both
    // later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShaverDeviceEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying parent with false yields layout params fitted to that parent while leaving
    // attachment to the flag below.
    View root = inflater.inflate(R.layout.shaver_device_entry, parent, false);
    // A true flag needs a non-null parent. Because the view is added before bind, a failed bind
    // still leaves it attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShaverDeviceEntryBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // Each break carries the failed id out of the block. The four lookups run in the order
    // written, so that order decides which absent view is reported.
    missingId: {
      id = R.id.shaver_device_entry_blink_animation;
      LottieAnimationView shaverDeviceEntryBlinkAnimation = ViewBindings.findChildViewById(rootView, id);
      if (shaverDeviceEntryBlinkAnimation == null) {
        break missingId;
      }

      id = R.id.shaver_device_entry_blink_btn;
      TextView shaverDeviceEntryBlinkBtn = ViewBindings.findChildViewById(rootView, id);
      if (shaverDeviceEntryBlinkBtn == null) {
        break missingId;
      }

      id = R.id.shaver_device_entry_connecting_animation;
      ImageView shaverDeviceEntryConnectingAnimation = ViewBindings.findChildViewById(rootView, id);
      if (shaverDeviceEntryConnectingAnimation == null) {
        break missingId;
      }

      id = R.id.shaver_device_entry_name;
      TextView shaverDeviceEntryName = ViewBindings.findChildViewById(rootView, id);
      if (shaverDeviceEntryName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, even after all
      // four children were found.
      return new ShaverDeviceEntryBinding((ConstraintLayout) rootView,
          shaverDeviceEntryBlinkAnimation, shaverDeviceEntryBlinkBtn,
          shaverDeviceEntryConnectingAnimation, shaverDeviceEntryName);
    }
    // For example, if only the name view is absent, id holds R.id.shaver_device_entry_name, and
    // its full resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
