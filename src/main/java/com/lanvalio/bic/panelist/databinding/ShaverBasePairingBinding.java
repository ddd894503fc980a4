/*
 * Wraps the inflated pairing screen, whose root is a CoordinatorLayout, and exposes its toolbar,
 * device list, scroll view, divider, background, container and the BleDiscovering and
 * BlePermission views as final fields. Callers either inflate the layout through an inflate
 * overload or pass an existing view tree to bind. Both paths end in bind, which finds each child
 * by id before calling the private constructor. A failed lookup stops construction with a
 * NullPointerException naming the id, so a returned binding holds no null view.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.view.BleDiscovering;
import com.lanvalio.bic.panelist.view.BlePermission;

public final class ShaverBasePairingBinding implements ViewBinding {
  /**
   * This is the same object as shaverBasePairingRoot, because both come from the one cast of the
   * bound view; it is kept private and handed out only through getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView shaverBasePairingBg;

  @NonNull
  public final ConstraintLayout shaverBasePairingContainer;

  @NonNull
  public final TextView shaverBasePairingDevicesDivider;

  @NonNull
  public final RecyclerView shaverBasePairingDevicesRecycler;

  @NonNull
  public final NestedScrollView shaverBasePairingDevicesScrollview;

  @NonNull
  public final BleDiscovering shaverBasePairingDiscovering;

  @NonNull
  public final BlePermission shaverBasePairingLocationPermission;

  /**
   * This field is taken straight from the bound root view rather than found among its children, so
   * it cannot be reported as missing.
   */
  @NonNull
  public final CoordinatorLayout shaverBasePairingRoot;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The constructor is private, so every instance comes from bind, which has already rejected null
   * for each argument.
   */
  private ShaverBasePairingBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView shaverBasePairingBg, @NonNull ConstraintLayout shaverBasePairingContainer,
      @NonNull TextView shaverBasePairingDevicesDivider,
      @NonNull RecyclerView shaverBasePairingDevicesRecycler,
      @NonNull NestedScrollView shaverBasePairingDevicesScrollview,
      @NonNull BleDiscovering shaverBasePairingDiscovering,
      @NonNull BlePermission shaverBasePairingLocationPermission,
      @NonNull CoordinatorLayout shaverBasePairingRoot, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.shaverBasePairingBg = shaverBasePairingBg;
    this.shaverBasePairingContainer = shaverBasePairingContainer;
    this.shaverBasePairingDevicesDivider = shaverBasePairingDevicesDivider;
    this.shaverBasePairingDevicesRecycler = shaverBasePairingDevicesRecycler;
    this.shaverBasePairingDevicesScrollview = shaverBasePairingDevicesScrollview;
    this.shaverBasePairingDiscovering = shaverBasePairingDiscovering;
    this.shaverBasePairingLocationPermission = shaverBasePairingLocationPermission;
    this.shaverBasePairingRoot = shaverBasePairingRoot;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a container and is attached nowhere; the
   * caller adds it to a window or group later.
   */
  @NonNull
  public static ShaverBasePairingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShaverBasePairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build the root's layout params from parent while
    // leaving attachment to the next step.
    View root = inflater.inflate(R.layout.shaver_base_pairing, parent, false);
    // Attaching requires a non-null parent, or addView fails. The view is added before bind runs,
    // so if bind throws, parent already holds it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShaverBasePairingBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // Every break leaves id set to the view that was not found, and only a full pass reaches the
    // return inside the block. With several views absent, the lookup order below decides which one
    // is named.
    missingId: {
      id = R.id.shaver_base_pairing_bg;
      ImageView shaverBasePairingBg = ViewBindings.findChildViewById(rootView, id);
      if (shaverBasePairingBg == null) {
        break missingId;
      }

      id = R.id.shaver_base_pairing_container;
      ConstraintLayout shaverBasePairingContainer = ViewBindings.findChildViewById(rootView, id);
      if (shaverBasePairingContainer == null) {
        break missingId;
      }

      id = R.id.shaver_base_pairing_devices_divider;
      TextView shaverBasePairingDevicesDivider = ViewBindings.findChildViewById(rootView, id);
      if (shaverBasePairingDevicesDivider == null) {
        break missingId;
      }

      id = R.id.shaver_base_pairing_devices_recycler;
      RecyclerView shaverBasePairingDevicesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (shaverBasePairingDevicesRecycler == null) {
        break missingId;
      }

      id = R.id.shaver_base_pairing_devices_scrollview;
      NestedScrollView shaverBasePairingDevicesScrollview = ViewBindings.findChildViewById(rootView, id);
      if (shaverBasePairingDevicesScrollview == null) {
        break missingId;
      }

      id = R.id.shaver_base_pairing_discovering;
      BleDiscovering shaverBasePairingDiscovering = ViewBindings.findChildViewById(rootView, id);
      if (shaverBasePairingDiscovering == null) {
        break missingId;
      }

      id = R.id.shaver_base_pairing_location_permission;
      BlePermission shaverBasePairingLocationPermission = ViewBindings.findChildViewById(rootView, id);
      if (shaverBasePairingLocationPermission == null) {
        break missingId;
      }

      // The root is cast instead of searched for, because findChildViewById looks only below
      // rootView. A root that is not a CoordinatorLayout throws ClassCastException here before the
      // toolbar is checked.
      CoordinatorLayout shaverBasePairingRoot = (CoordinatorLayout) rootView;

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ShaverBasePairingBinding((CoordinatorLayout) rootView, shaverBasePairingBg,
          shaverBasePairingContainer, shaverBasePairingDevicesDivider,
          shaverBasePairingDevicesRecycler, shaverBasePairingDevicesScrollview,
          shaverBasePairingDiscovering, shaverBasePairingLocationPermission,
          shaverBasePairingRoot, toolbar);
    }
    // For example, if the background is present but the container is not, id still holds
    // R.id.shaver_base_pairing_container. The message then ends with that id's full resource name
    // in package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
