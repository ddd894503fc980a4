/*
 * Binds the ble_discovering layout to typed references for an animation image, a help text, a
 * title text and the ConstraintLayout root. inflate creates the view tree detached, adds it to the
 * given parent only on request, then calls bind. bind looks up each required child by id in turn
 * and throws NullPointerException naming the first id it cannot find. bleDiscoveringRoot and the
 * private rootView both point at the root layout.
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

import com.lanvalio.bic.panelist.R;

public final class BleDiscoveringBinding implements ViewBinding {

  /***
   * The root view of this view binding
   */
  @NonNull private final ConstraintLayout rootView;

  /***
   * The discovering animation
   */
  @NonNull public final ImageView bleDiscoveringAnimation;

  /***
   * The discovering help text
   */
  @NonNull public final TextView bleDiscoveringHelp;

  /***
   * The root view of the discovering layout
   */
  @NonNull public final ConstraintLayout bleDiscoveringRoot;

  /***
   * The discovering title text
   */
  @NonNull public final TextView bleDiscoveringTitle;

  /**
   * Reached only from bind, after every child lookup has succeeded, so each public field is
   * non-null once constructed.
   */
  private BleDiscoveringBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull ImageView bleDiscoveringAnimation,
      @NonNull TextView bleDiscoveringHelp,
      @NonNull ConstraintLayout bleDiscoveringRoot,
      @NonNull TextView bleDiscoveringTitle) {
    this.rootView = rootView;
    this.bleDiscoveringAnimation = bleDiscoveringAnimation;
    this.bleDiscoveringHelp = bleDiscoveringHelp;
    this.bleDiscoveringRoot = bleDiscoveringRoot;
    this.bleDiscoveringTitle = bleDiscoveringTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static BleDiscoveringBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static BleDiscoveringBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; with attachToParent true it must be non-null
    // for addView.
    View root = inflater.inflate(R.layout.ble_discovering, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static BleDiscoveringBinding bind(@NonNull View rootView) {
    // The id variable is reused for every lookup so each failure branch reports the id that just
    // failed.
    int id = R.id.ble_discovering_animation;
    ImageView bleDiscoveringAnimation =
        ViewBindings.findChildViewById(rootView, id);
    if (bleDiscoveringAnimation == null) {
      // getResourceName gives the package:type/entry form, e.g.
      // com.lanvalio.bic.panelist:id/ble_discovering_animation.
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    id = R.id.ble_discovering_help;
    TextView bleDiscoveringHelp =
        ViewBindings.findChildViewById(rootView, id);
    if (bleDiscoveringHelp == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // The root is cast rather than looked up, because the child lookup never matches the root
    // itself; a root of another type throws ClassCastException.
    ConstraintLayout bleDiscoveringRoot = (ConstraintLayout) rootView;

    id = R.id.ble_discovering_title;
    TextView bleDiscoveringTitle =
        ViewBindings.findChildViewById(rootView, id);
    if (bleDiscoveringTitle == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // The root is passed twice, as rootView and as bleDiscoveringRoot, matching the constructor's
    // parameter order.
    return new BleDiscoveringBinding(
        (ConstraintLayout) rootView,
        bleDiscoveringAnimation,
        bleDiscoveringHelp,
        bleDiscoveringRoot,
        bleDiscoveringTitle);
  }
}
