/*
 * Binds the calibration screen, whose root is a CoordinatorLayout, to typed fields: a Lottie
 * animation, title, help texts, a TextView used as the button, a container, and the BleDiscovering
 * and BlePermission views. Both inflate overloads funnel into bind, which checks every child by id
 * and only then builds the object. The first child that is not found aborts with a
 * NullPointerException carrying that id's resource name. The root appears twice, once privately
 * behind getRoot and once as shaverCalibrationRoot.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.view.BleDiscovering;
import com.lanvalio.bic.panelist.view.BlePermission;

public final class ShaverCalibrationBinding implements ViewBinding {
  /**
   * This holds the same instance as shaverCalibrationRoot; ViewBinding callers reach it through
   * getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LottieAnimationView shaverCalibrationAnimation;

  @NonNull
  public final TextView shaverCalibrationAnimationHelp;

  @NonNull
  public final TextView shaverCalibrationBottomHelp;

  /**
   * Its type is TextView, so only TextView methods and listeners are available on it here.
   */
  @NonNull
  public final TextView shaverCalibrationBtn;

  @NonNull
  public final ConstraintLayout shaverCalibrationContainer;

  @NonNull
  public final BleDiscovering shaverCalibrationDiscovering;

  @NonNull
  public final BlePermission shaverCalibrationLocationPermission;

  /**
   * This field is filled from the bound view itself, because the lookup helper never returns the
   * view it searches from.
   */
  @NonNull
  public final CoordinatorLayout shaverCalibrationRoot;

  @NonNull
  public final TextView shaverCalibrationTitle;

  /**
   * The constructor only stores fields. All null checks happen in bind, the one place that calls
   * it.
   */
  private ShaverCalibrationBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LottieAnimationView shaverCalibrationAnimation,
      @NonNull TextView shaverCalibrationAnimationHelp,
      @NonNull TextView shaverCalibrationBottomHelp, @NonNull TextView shaverCalibrationBtn,
      @NonNull ConstraintLayout shaverCalibrationContainer,
      @NonNull BleDiscovering shaverCalibrationDiscovering,
      @NonNull BlePermission shaverCalibrationLocationPermission,
      @NonNull CoordinatorLayout shaverCalibrationRoot, @NonNull TextView shaverCalibrationTitle) {
    this.rootView = rootView;
    this.shaverCalibrationAnimation = shaverCalibrationAnimation;
    this.shaverCalibrationAnimationHelp = shaverCalibrationAnimationHelp;
    this.shaverCalibrationBottomHelp = shaverCalibrationBottomHelp;
    this.shaverCalibrationBtn = shaverCalibrationBtn;
    this.shaverCalibrationContainer = shaverCalibrationContainer;
    this.shaverCalibrationDiscovering = shaverCalibrationDiscovering;
    this.shaverCalibrationLocationPermission = shaverCalibrationLocationPermission;
    this.shaverCalibrationRoot = shaverCalibrationRoot;
    this.shaverCalibrationTitle = shaverCalibrationTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Because parent is null and attachToParent is false, no container supplies layout params and
   * nothing is attached.
   */
  @NonNull
  public static ShaverCalibrationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShaverCalibrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent here still lets the root's layout_ attributes become layout params, while
    // false defers attaching.
    View root = inflater.inflate(R.layout.shaver_calibration, parent, false);
    // A true flag with a null parent fails at addView. Since the add comes before bind, a bind
    // failure leaves the view already inside parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShaverCalibrationBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // Each break jumps past the return with id still naming the failed lookup. Falling off the end
    // of the block is impossible, because it ends in a return.
    missingId: {
      id = R.id.shaver_calibration_animation;
      LottieAnimationView shaverCalibrationAnimation = ViewBindings.findChildViewById(rootView, id);
      if (shaverCalibrationAnimation == null) {
        break missingId;
      }

      id = R.id.shaver_calibration_animation_help;
      TextView shaverCalibrationAnimationHelp = ViewBindings.findChildViewById(rootView, id);
      if (shaverCalibrationAnimationHelp == null) {
        break missingId;
      }

      id = R.id.shaver_calibration_bottom_help;
      TextView shaverCalibrationBottomHelp = ViewBindings.findChildViewById(rootView, id);
      if (shaverCalibrationBottomHelp == null) {
        break missingId;
      }

      id = R.id.shaver_calibration_btn;
      TextView shaverCalibrationBtn = ViewBindings.findChildViewById(rootView, id);
      if (shaverCalibrationBtn == null) {
        break missingId;
      }

      id = R.id.shaver_calibration_container;
      ConstraintLayout shaverCalibrationContainer = ViewBindings.findChildViewById(rootView, id);
      if (shaverCalibrationContainer == null) {
        break missingId;
      }

      id = R.id.shaver_calibration_discovering;
      BleDiscovering shaverCalibrationDiscovering = ViewBindings.findChildViewById(rootView, id);
      if (shaverCalibrationDiscovering == null) {
        break missingId;
      }

      id = R.id.shaver_calibration_location_permission;
      BlePermission shaverCalibrationLocationPermission = ViewBindings.findChildViewById(rootView, id);
      if (shaverCalibrationLocationPermission == null) {
        break missingId;
      }

      // A cast stands here instead of a lookup. If the root is some other ViewGroup, this throws
      // ClassCastException rather than the missing-view error.
      CoordinatorLayout shaverCalibrationRoot = (CoordinatorLayout) rootView;

      // The title is checked after the root cast, so a wrong root type is reported before a
      // missing title.
      id = R.id.shaver_calibration_title;
      TextView shaverCalibrationTitle = ViewBindings.findChildViewById(rootView, id);
      if (shaverCalibrationTitle == null) {
        break missingId;
      }

      return new ShaverCalibrationBinding((CoordinatorLayout) rootView, shaverCalibrationAnimation,
          shaverCalibrationAnimationHelp, shaverCalibrationBottomHelp, shaverCalibrationBtn,
          shaverCalibrationContainer, shaverCalibrationDiscovering,
          shaverCalibrationLocationPermission, shaverCalibrationRoot, shaverCalibrationTitle);
    }
    // For example, when only the bottom help text is absent, id equals
    // R.id.shaver_calibration_bottom_help, and getResourceName turns it into its package:id/entry
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
