/*
 * Binds the ble_location_permission layout, whose root is itself a BleLocationPermission view with
 * no children to look up. Both inflate overloads create the view detached, add it to a parent only
 * on request, and call bind, which rejects null and casts. The private rootView and the public
 * permissions field end up as the same object.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.view.BleLocationPermission;

public final class BleLocationPermissionBinding implements ViewBinding {

  /***
   * The root view of this view binding
   */
  @NonNull private final BleLocationPermission rootView;

  /***
   * The location permission view
   */
  @NonNull public final BleLocationPermission permissions;

  private BleLocationPermissionBinding(
      @NonNull BleLocationPermission rootView,
      @NonNull BleLocationPermission permissions) {
    this.rootView = rootView;
    this.permissions = permissions;
  }

  @Override
  @NonNull
  public BleLocationPermission getRoot() {
    return rootView;
  }

  public static BleLocationPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static BleLocationPermissionBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only; attachToParent true needs a non-null parent for the
    // addView below.
    View root = inflater.inflate(R.layout.ble_location_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static BleLocationPermissionBinding bind(@NonNull View rootView) {
    // A cast of null would pass, so this check keeps both fields non-null; the message is just
    // rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // A root that is not a BleLocationPermission throws ClassCastException here.
    BleLocationPermission permissions =
        (BleLocationPermission) rootView;

    return new BleLocationPermissionBinding((BleLocationPermission) rootView, permissions);
  }
}
