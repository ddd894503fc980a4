/*
 * Binds the data-collection screen, whose root is a CoordinatorLayout: a title, help text, a
 * progress image inside a RelativeLayout, a background, a container, the BleDiscovering and
 * BlePermission views, and an included progress layout. Inflation routes through bind, which looks
 * up each child by id in a fixed order. The included layout is not kept as a view; its found root
 * is passed to ProgressIndeterminateHorizontalBinding.bind, and that nested binding is stored. Any
 * child that is not found, in either binding, aborts with a NullPointerException, so callers never
 * receive a partly filled object.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public final class ShaverDataCollectBinding implements ViewBinding {
  /**
   * This is the same instance as shaverDataCollectRoot, exposed only through getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * This field holds a nested binding, not a view. Its views are reached through its own fields,
   * and its root through its getRoot.
   */
  @NonNull
  public final ProgressIndeterminateHorizontalBinding progressIndeterminateHorizontal;

  @NonNull
  public final TextView shaverDataCollectHelp;

  @NonNull
  public final ImageView shaverDataCollectProgress;

  @NonNull
  public final RelativeLayout shaverDataCollectProgressContainer;

  /**
   * This is taken from the bound view by a cast, not by an id search.
   */
  @NonNull
  public final CoordinatorLayout shaverDataCollectRoot;

  @NonNull
  public final TextView shaverDataCollectTitle;

  @NonNull
  public final ImageView shaverDataCollectionBg;

  @NonNull
  public final ConstraintLayout shaverDataCollectionContainer;

  @NonNull
  public final BleDiscovering shaverDataCollectionDiscovering;

  @NonNull
  public final BlePermission shaverDataCollectionLocationPermission;

  /**
   * The constructor is private, so instances exist only after bind has verified every argument,
   * including the nested binding.
   */
  private ShaverDataCollectBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ProgressIndeterminateHorizontalBinding progressIndeterminateHorizontal,
      @NonNull TextView shaverDataCollectHelp, @NonNull ImageView shaverDataCollectProgress,
      @NonNull RelativeLayout shaverDataCollectProgressContainer,
      @NonNull CoordinatorLayout shaverDataCollectRoot, @NonNull TextView shaverDataCollectTitle,
      @NonNull ImageView shaverDataCollectionBg,
      @NonNull ConstraintLayout shaverDataCollectionContainer,
      @NonNull BleDiscovering shaverDataCollectionDiscovering,
      @NonNull BlePermission shaverDataCollectionLocationPermission) {
    this.rootView = rootView;
    this.progressIndeterminateHorizontal = progressIndeterminateHorizontal;
    this.shaverDataCollectHelp = shaverDataCollectHelp;
    this.shaverDataCollectProgress = shaverDataCollectProgress;
    this.shaverDataCollectProgressContainer = shaverDataCollectProgressContainer;
    this.shaverDataCollectRoot = shaverDataCollectRoot;
    this.shaverDataCollectTitle = shaverDataCollectTitle;
    this.shaverDataCollectionBg = shaverDataCollectionBg;
    this.shaverDataCollectionContainer = shaverDataCollectionContainer;
    this.shaverDataCollectionDiscovering = shaverDataCollectionDiscovering;
    this.shaverDataCollectionLocationPermission = shaverDataCollectionLocationPermission;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * This overload uses no parent and no attachment. Layout params for the root are then left to
   * whoever adds it.
   */
  @NonNull
  public static ShaverDataCollectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShaverDataCollectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive the root's layout params; the false
    // flag keeps inflation from attaching it.
    View root = inflater.inflate(R.layout.shaver_data_collect, parent, false);
    // This needs a non-null parent whenever attachToParent is true. The add precedes bind, so a
    // failed bind leaves the view in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShaverDataCollectBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // A break leaves id naming the lookup that failed. A successful pass returns from inside the
    // block, so the code after it runs only on failure.
    missingId: {
      id = R.id.progress_indeterminate_horizontal;
      // Only presence is checked here, not type, because this view is handed to the included
      // layout's own bind instead of being stored.
      View progressIndeterminateHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (progressIndeterminateHorizontal == null) {
        break missingId;
      }
      // The nested bind checks the included layout's own children. A missing one there throws from
      // that method with its id, before any later child of this screen is examined.
      ProgressIndeterminateHorizontalBinding binding_progressIndeterminateHorizontal = ProgressIndeterminateHorizontalBinding.bind(progressIndeterminateHorizontal);

      id = R.id.shaver_data_collect_help;
      TextView shaverDataCollectHelp = ViewBindings.findChildViewById(rootView, id);
      if (shaverDataCollectHelp == null) {
        break missingId;
      }

      id = R.id.shaver_data_collect_progress;
      ImageView shaverDataCollectProgress = ViewBindings.findChildViewById(rootView, id);
      if (shaverDataCollectProgress == null) {
        break missingId;
      }

      id = R.id.shaver_data_collect_progress_container;
      RelativeLayout shaverDataCollectProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (shaverDataCollectProgressContainer == null) {
        break missingId;
      }

      // The root is cast rather than searched, because findChildViewById only looks below
      // rootView. A non-CoordinatorLayout root fails here with ClassCastException.
      CoordinatorLayout shaverDataCollectRoot = (CoordinatorLayout) rootView;

      id = R.id.shaver_data_collect_title;
      TextView shaverDataCollectTitle = ViewBindings.findChildViewById(rootView, id);
      if (shaverDataCollectTitle == null) {
        break missingId;
      }

      id = R.id.shaver_data_collection_bg;
      ImageView shaverDataCollectionBg = ViewBindings.findChildViewById(rootView, id);
      if (shaverDataCollectionBg == null) {
        break missingId;
      }

      id = R.id.shaver_data_collection_container;
      ConstraintLayout shaverDataCollectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (shaverDataCollectionContainer == null) {
        break missingId;
      }

      id = R.id.shaver_data_collection_discovering;
      BleDiscovering shaverDataCollectionDiscovering = ViewBindings.findChildViewById(rootView, id);
      if (shaverDataCollectionDiscovering == null) {
        break missingId;
      }

      id = R.id.shaver_data_collection_location_permission;
      BlePermission shaverDataCollectionLocationPermission = ViewBindings.findChildViewById(rootView, id);
      if (shaverDataCollectionLocationPermission == null) {
        break missingId;
      }

      // The first argument and shaverDataCollectRoot are the same cast of rootView, so getRoot and
      // the public field return one object.
      return new ShaverDataCollectBinding((CoordinatorLayout) rootView,
          binding_progressIndeterminateHorizontal, shaverDataCollectHelp, shaverDataCollectProgress,
          shaverDataCollectProgressContainer, shaverDataCollectRoot, shaverDataCollectTitle,
          shaverDataCollectionBg, shaverDataCollectionContainer, shaverDataCollectionDiscovering,
          shaverDataCollectionLocationPermission);
    }
    // For example, if only the title is absent, id holds R.id.shaver_data_collect_title, and the
    // message gets that resource's full package:id/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
