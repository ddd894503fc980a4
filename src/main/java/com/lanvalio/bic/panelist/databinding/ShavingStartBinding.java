/*
 * Gives typed access to the views of the shaving_start layout under a CoordinatorLayout root.
 * Either inflate overload creates the view tree and calls bind on its root. bind resolves seven
 * required children by id in a fixed order, casts the root, and only then calls the private
 * constructor, so a returned binding has no null fields. The first child not found stops
 * construction with an exception that names its id.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.view.BleDiscovering;
import com.lanvalio.bic.panelist.view.BlePermission;

/**
 * Implements ViewBinding so getRoot() yields the CoordinatorLayout for setContentView or a
 * fragment's onCreateView.
 */
public final class ShavingStartBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView shavingStartBg;

  @NonNull
  public final TextView shavingStartBtn;

  @NonNull
  public final ConstraintLayout shavingStartContainer;

  @NonNull
  public final BleDiscovering shavingStartDiscovering;

  @NonNull
  public final TextView shavingStartHelp;

  @NonNull
  public final BlePermission shavingStartLocationPermission;

  /**
   * Same object as rootView; bind passes the one cast root for both.
   */
  @NonNull
  public final CoordinatorLayout shavingStartRoot;

  @NonNull
  public final TextView shavingStartTitle;

  /**
   * Called only from bind after all lookups succeed; it stores the references unchecked.
   */
  private ShavingStartBinding(@NonNull CoordinatorLayout rootView, @NonNull ImageView shavingStartBg,
      @NonNull TextView shavingStartBtn, @NonNull ConstraintLayout shavingStartContainer,
      @NonNull BleDiscovering shavingStartDiscovering, @NonNull TextView shavingStartHelp,
      @NonNull BlePermission shavingStartLocationPermission,
      @NonNull CoordinatorLayout shavingStartRoot, @NonNull TextView shavingStartTitle) {
    this.rootView = rootView;
    this.shavingStartBg = shavingStartBg;
    this.shavingStartBtn = shavingStartBtn;
    this.shavingStartContainer = shavingStartContainer;
    this.shavingStartDiscovering = shavingStartDiscovering;
    this.shavingStartHelp = shavingStartHelp;
    this.shavingStartLocationPermission = shavingStartLocationPermission;
    this.shavingStartRoot = shavingStartRoot;
    this.shavingStartTitle = shavingStartTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShavingStartBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without parent layout params; the caller attaches the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShavingStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is not attached during inflation, so the returned root is the layout's own view
    // rather than the parent; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.shaving_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShavingStartBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still in "id".
    int id;
    // Order of checks: background, button, container, discovering view, help, permission view,
    // then title after the root cast; the first null exits, leaving that id in id.
    missingId: {
      id = R.id.shaving_start_bg;
      ImageView shavingStartBg = ViewBindings.findChildViewById(rootView, id);
      if (shavingStartBg == null) {
        break missingId;
      }

      id = R.id.shaving_start_btn;
      TextView shavingStartBtn = ViewBindings.findChildViewById(rootView, id);
      if (shavingStartBtn == null) {
        break missingId;
      }

      id = R.id.shaving_start_container;
      ConstraintLayout shavingStartContainer = ViewBindings.findChildViewById(rootView, id);
      if (shavingStartContainer == null) {
        break missingId;
      }

      id = R.id.shaving_start_discovering;
      BleDiscovering shavingStartDiscovering = ViewBindings.findChildViewById(rootView, id);
      if (shavingStartDiscovering == null) {
        break missingId;
      }

      id = R.id.shaving_start_help;
      TextView shavingStartHelp = ViewBindings.findChildViewById(rootView, id);
      if (shavingStartHelp == null) {
        break missingId;
      }

      id = R.id.shaving_start_location_permission;
      BlePermission shavingStartLocationPermission = ViewBindings.findChildViewById(rootView, id);
      if (shavingStartLocationPermission == null) {
        break missingId;
      }

      // A cast, not a lookup, so a root of the wrong type fails with ClassCastException before the
      // title is checked.
      CoordinatorLayout shavingStartRoot = (CoordinatorLayout) rootView;

      id = R.id.shaving_start_title;
      TextView shavingStartTitle = ViewBindings.findChildViewById(rootView, id);
      if (shavingStartTitle == null) {
        break missingId;
      }

      return new ShavingStartBinding((CoordinatorLayout) rootView, shavingStartBg, shavingStartBtn,
          shavingStartContainer, shavingStartDiscovering, shavingStartHelp,
          shavingStartLocationPermission, shavingStartRoot, shavingStartTitle);
    }
    // getResourceName gives the package:type/entry form, so a missing help view yields a message
    // ending in ":id/shaving_start_help".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
