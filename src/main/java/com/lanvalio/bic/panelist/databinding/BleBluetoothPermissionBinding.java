/*
 * Binds the ble_bluetooth_permission layout, whose root is itself a BleBluetoothPermission view
 * with no children to look up. The inflate overloads create the view detached, add it to a parent
 * only on request, and hand it to bind, which checks for null and casts. Both rootView and
 * permissions hold that one root object.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.view.BleBluetoothPermission;

public final class BleBluetoothPermissionBinding implements ViewBinding {

  /***
   * The root view of this view binding
   */
  @NonNull private final BleBluetoothPermission rootView;

  /***
   * The root view of the bluetooth permission
   */
  @NonNull public final BleBluetoothPermission permissions;

  private BleBluetoothPermissionBinding(
      @NonNull BleBluetoothPermission rootView,
      @NonNull BleBluetoothPermission permissions) {
    this.rootView = rootView;
    this.permissions = permissions;
  }

  @Override
  @NonNull
  public BleBluetoothPermission getRoot() {
    return rootView;
  }

  public static BleBluetoothPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static BleBluetoothPermissionBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; with attachToParent true the parent must be non-null
    // for the addView call.
    View root = inflater.inflate(R.layout.ble_bluetooth_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static BleBluetoothPermissionBinding bind(@NonNull View rootView) {
    // Casting null would succeed silently, so this check keeps a null root out of both fields; the
    // exception message is just rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // A root of any other type fails here with ClassCastException.
    BleBluetoothPermission permissions =
        (BleBluetoothPermission) rootView;

    return new BleBluetoothPermissionBinding((BleBluetoothPermission) rootView, permissions);
  }
}
