/*
 * Gives typed access to the views of the shaver_pairing layout. Either inflate overload builds the
 * view tree and passes its root to bind, which looks up each required child by id, casts the root
 * itself, and only then calls the private constructor, so every public field of a built instance
 * is non-null. A failed lookup ends construction with an exception that names the missing id. An
 * instance holds only these final view references and never reassigns them.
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

/**
 * Implements ViewBinding so generic screen code can reach the layout root through getRoot()
 * without knowing the concrete root type.
 */
public final class ShaverPairingBinding implements ViewBinding {
  /**
   * Private, but the same object is public as shaverPairingRoot; getRoot() returns it with the
   * narrower CoordinatorLayout type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView shaverPairingBg;

  @NonNull
  public final ConstraintLayout shaverPairingContainer;

  @NonNull
  public final TextView shaverPairingDevicesDivider;

  @NonNull
  public final RecyclerView shaverPairingDevicesRecycler;

  @NonNull
  public final NestedScrollView shaverPairingDevicesScrollview;

  @NonNull
  public final BleDiscovering shaverPairingDiscovering;

  @NonNull
  public final BlePermission shaverPairingLocationPermission;

  /**
   * The layout root itself, taken by a cast in bind rather than an id lookup, so it is always
   * identical to getRoot().
   */
  @NonNull
  public final CoordinatorLayout shaverPairingRoot;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this, after every lookup has succeeded; the references are stored as given,
   * with no checks of their own.
   */
  private ShaverPairingBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView shaverPairingBg, @NonNull ConstraintLayout shaverPairingContainer,
      @NonNull TextView shaverPairingDevicesDivider,
      @NonNull RecyclerView shaverPairingDevicesRecycler,
      @NonNull NestedScrollView shaverPairingDevicesScrollview,
      @NonNull BleDiscovering shaverPairingDiscovering,
      @NonNull BlePermission shaverPairingLocationPermission,
      @NonNull CoordinatorLayout shaverPairingRoot, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.shaverPairingBg = shaverPairingBg;
    this.shaverPairingContainer = shaverPairingContainer;
    this.shaverPairingDevicesDivider = shaverPairingDevicesDivider;
    this.shaverPairingDevicesRecycler = shaverPairingDevicesRecycler;
    this.shaverPairingDevicesScrollview = shaverPairingDevicesScrollview;
    this.shaverPairingDiscovering = shaverPairingDiscovering;
    this.shaverPairingLocationPermission = shaverPairingLocationPermission;
    this.shaverPairingRoot = shaverPairingRoot;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's own layout_ attributes have no container to build
   * params from and the view is returned detached; the caller must add it to a hierarchy.
   */
  @NonNull
  public static ShaverPairingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShaverPairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the view separately keeps the parent's layout
    // params while still returning the layout root rather than the parent. When attachToParent is
    // true, parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.shaver_pairing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShaverPairingBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still in "id".
    int id;
    // Each step stores its id before searching, so a break leaves in id exactly the first missing
    // view, in the order written here: background, container, divider, recycler, scroll view,
    // discovering view, permission view, toolbar.
    missingId: {
      id = R.id.shaver_pairing_bg;
      ImageView shaverPairingBg = ViewBindings.findChildViewById(rootView, id);
      if (shaverPairingBg == null) {
        break missingId;
      }

      id = R.id.shaver_pairing_container;
      ConstraintLayout shaverPairingContainer = ViewBindings.findChildViewById(rootView, id);
      if (shaverPairingContainer == null) {
        break missingId;
      }

      id = R.id.shaver_pairing_devices_divider;
      TextView shaverPairingDevicesDivider = ViewBindings.findChildViewById(rootView, id);
      if (shaverPairingDevicesDivider == null) {
        break missingId;
      }

      id = R.id.shaver_pairing_devices_recycler;
      RecyclerView shaverPairingDevicesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (shaverPairingDevicesRecycler == null) {
        break missingId;
      }

      id = R.id.shaver_pairing_devices_scrollview;
      NestedScrollView shaverPairingDevicesScrollview = ViewBindings.findChildViewById(rootView, id);
      if (shaverPairingDevicesScrollview == null) {
        break missingId;
      }

      id = R.id.shaver_pairing_discovering;
      BleDiscovering shaverPairingDiscovering = ViewBindings.findChildViewById(rootView, id);
      if (shaverPairingDiscovering == null) {
        break missingId;
      }

      id = R.id.shaver_pairing_location_permission;
      BlePermission shaverPairingLocationPermission = ViewBindings.findChildViewById(rootView, id);
      if (shaverPairingLocationPermission == null) {
        break missingId;
      }

      // The root is not found by id but cast, so a layout whose top view is not a
      // CoordinatorLayout fails here with a ClassCastException, not the missing-view exception.
      CoordinatorLayout shaverPairingRoot = (CoordinatorLayout) rootView;

      // The shared id toolbar is searched for only below this root, so a view with the same id
      // elsewhere on screen is never matched.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ShaverPairingBinding((CoordinatorLayout) rootView, shaverPairingBg,
          shaverPairingContainer, shaverPairingDevicesDivider, shaverPairingDevicesRecycler,
          shaverPairingDevicesScrollview, shaverPairingDiscovering, shaverPairingLocationPermission,
          shaverPairingRoot, toolbar);
    }
    // getResourceName returns the full package:type/entry name, so if the recycler is absent the
    // message ends in ":id/shaver_pairing_devices_recycler".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
