/*
 * Binds the progress_indeterminate_horizontal layout, a RelativeLayout root holding an avatar
 * ImageView, to typed fields. Both inflate overloads create the view detached, add it to a parent
 * only on request, and call bind. bind casts the root and requires the avatar child by id, failing
 * with a NullPointerException that names the id when it is absent. The private rootView and
 * progressIndeterminateHorizontal refer to the same root view.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.panelist.R;

public final class ProgressIndeterminateHorizontalBinding implements ViewBinding {

  /***
   * The root view of this view binding
   */
  @NonNull private final RelativeLayout rootView;

  /***
   * The progress indeterminate widget
   */
  @NonNull public final RelativeLayout progressIndeterminateHorizontal;

  /***
   * The avatar image of the progress indeterminate widget
   */
  @NonNull public final ImageView progressIndeterminateHorizontalAvatar;

  /**
   * Reached only from bind, after the avatar lookup has succeeded, so neither public field is
   * null.
   */
  private ProgressIndeterminateHorizontalBinding(
      @NonNull RelativeLayout rootView,
      @NonNull RelativeLayout progressIndeterminateHorizontal,
      @NonNull ImageView progressIndeterminateHorizontalAvatar) {
    this.rootView = rootView;
    this.progressIndeterminateHorizontal = progressIndeterminateHorizontal;
    this.progressIndeterminateHorizontalAvatar = progressIndeterminateHorizontalAvatar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static ProgressIndeterminateHorizontalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ProgressIndeterminateHorizontalBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout params only; with attachToParent true it must be non-null for
    // addView.
    View root = inflater.inflate(R.layout.progress_indeterminate_horizontal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ProgressIndeterminateHorizontalBinding bind(@NonNull View rootView) {
    // The root is cast directly because the child search never matches it; a root that is not a
    // RelativeLayout throws ClassCastException.
    RelativeLayout progressIndeterminateHorizontal = (RelativeLayout) rootView;

    int id = R.id.progress_indeterminate_horizontal_avatar;
    ImageView progressIndeterminateHorizontalAvatar =
        ViewBindings.findChildViewById(rootView, id);
    // A missing avatar gives the message Missing required view with ID:
    // com.lanvalio.bic.panelist:id/progress_indeterminate_horizontal_avatar.
    if (progressIndeterminateHorizontalAvatar == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // The root fills both the rootView and the progressIndeterminateHorizontal parameters, in
    // constructor order.
    return new ProgressIndeterminateHorizontalBinding(
        (RelativeLayout) rootView,
        progressIndeterminateHorizontal,
        progressIndeterminateHorizontalAvatar);
  }
}
