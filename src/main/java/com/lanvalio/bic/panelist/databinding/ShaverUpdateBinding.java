/*
 * Gives typed access to the views of the shaver_update layout. Inflation creates the tree and
 * hands its root to bind. bind checks eight required children in a fixed order and casts the root,
 * and the private constructor runs only when all of them were found. A missing child stops
 * construction with an exception naming its id, so code holding an instance can use every field
 * without null checks. The view references are final and set once.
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
import com.lanvalio.bic.panelist.view.BlePermission;

/**
 * Implements ViewBinding, exposing the CoordinatorLayout root through getRoot().
 */
public final class ShaverUpdateBinding implements ViewBinding {
  /**
   * Private, though the same object is also public as shaverUpdateRoot, which bind fills with the
   * same cast root.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ConstraintLayout shaverUpdateContainer;

  @NonNull
  public final TextView shaverUpdateHelp;

  @NonNull
  public final ImageView shaverUpdateHelpAvatar;

  @NonNull
  public final ImageView shaverUpdateImage;

  @NonNull
  public final BlePermission shaverUpdateLocationPermission;

  @NonNull
  public final ImageView shaverUpdateProgress;

  @NonNull
  public final RelativeLayout shaverUpdateProgressContainer;

  /**
   * Equal to rootView, because bind passes the one cast root for both constructor arguments.
   */
  @NonNull
  public final CoordinatorLayout shaverUpdateRoot;

  @NonNull
  public final TextView shaverUpdateTitle;

  /**
   * Reached only from bind once every lookup has returned a view; it copies the references without
   * checking them.
   */
  private ShaverUpdateBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ConstraintLayout shaverUpdateContainer, @NonNull TextView shaverUpdateHelp,
      @NonNull ImageView shaverUpdateHelpAvatar, @NonNull ImageView shaverUpdateImage,
      @NonNull BlePermission shaverUpdateLocationPermission, @NonNull ImageView shaverUpdateProgress,
      @NonNull RelativeLayout shaverUpdateProgressContainer,
      @NonNull CoordinatorLayout shaverUpdateRoot, @NonNull TextView shaverUpdateTitle) {
    this.rootView = rootView;
    this.shaverUpdateContainer = shaverUpdateContainer;
    this.shaverUpdateHelp = shaverUpdateHelp;
    this.shaverUpdateHelpAvatar = shaverUpdateHelpAvatar;
    this.shaverUpdateImage = shaverUpdateImage;
    this.shaverUpdateLocationPermission = shaverUpdateLocationPermission;
    this.shaverUpdateProgress = shaverUpdateProgress;
    this.shaverUpdateProgressContainer = shaverUpdateProgressContainer;
    this.shaverUpdateRoot = shaverUpdateRoot;
    this.shaverUpdateTitle = shaverUpdateTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching; the returned root is detached and
   * must be added to a hierarchy by the caller.
   */
  @NonNull
  public static ShaverUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShaverUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching is done afterwards with addView, so
    // the method always has the layout root to bind. A true attachToParent with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.shaver_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShaverUpdateBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still in "id".
    int id;
    // Lookups run top to bottom and the first null exits the block, so only the earliest missing
    // id is reported even when several are absent; for example, with both help and title missing,
    // the message names shaver_update_help.
    missingId: {
      id = R.id.shaver_update_container;
      ConstraintLayout shaverUpdateContainer = ViewBindings.findChildViewById(rootView, id);
      if (shaverUpdateContainer == null) {
        break missingId;
      }

      id = R.id.shaver_update_help;
      TextView shaverUpdateHelp = ViewBindings.findChildViewById(rootView, id);
      if (shaverUpdateHelp == null) {
        break missingId;
      }

      id = R.id.shaver_update_help_avatar;
      ImageView shaverUpdateHelpAvatar = ViewBindings.findChildViewById(rootView, id);
      if (shaverUpdateHelpAvatar == null) {
        break missingId;
      }

      id = R.id.shaver_update_image;
      ImageView shaverUpdateImage = ViewBindings.findChildViewById(rootView, id);
      if (shaverUpdateImage == null) {
        break missingId;
      }

      id = R.id.shaver_update_location_permission;
      BlePermission shaverUpdateLocationPermission = ViewBindings.findChildViewById(rootView, id);
      if (shaverUpdateLocationPermission == null) {
        break missingId;
      }

      id = R.id.shaver_update_progress;
      ImageView shaverUpdateProgress = ViewBindings.findChildViewById(rootView, id);
      if (shaverUpdateProgress == null) {
        break missingId;
      }

      id = R.id.shaver_update_progress_container;
      RelativeLayout shaverUpdateProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (shaverUpdateProgressContainer == null) {
        break missingId;
      }

      // Cast without an id check; a root of another type raises ClassCastException here rather
      // than the missing-view exception.
      CoordinatorLayout shaverUpdateRoot = (CoordinatorLayout) rootView;

      // Runs after the root cast, so a wrong root type is reported before a missing title.
      id = R.id.shaver_update_title;
      TextView shaverUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (shaverUpdateTitle == null) {
        break missingId;
      }

      return new ShaverUpdateBinding((CoordinatorLayout) rootView, shaverUpdateContainer,
          shaverUpdateHelp, shaverUpdateHelpAvatar, shaverUpdateImage, shaverUpdateLocationPermission,
          shaverUpdateProgress, shaverUpdateProgressContainer, shaverUpdateRoot, shaverUpdateTitle);
    }
    // id still holds the value set just before the failed lookup; getResourceName turns it into a
    // package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
