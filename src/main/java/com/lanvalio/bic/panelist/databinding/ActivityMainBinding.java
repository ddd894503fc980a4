/*
 * Binds the activity_main layout, a ConstraintLayout root holding a FragmentContainerView, to
 * typed references. Both inflate overloads end in bind, and bind can also take a view that is
 * already inflated. bind takes the root as it is, finds the container child by its id, and fails
 * fast when that child is absent.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.panelist.R;

public final class ActivityMainBinding implements ViewBinding {

  /***
   * The root view of this view binding
   */
  @NonNull private final ConstraintLayout rootView;

  /***
   * The root view of the activity
   */
  @NonNull public final ConstraintLayout mainActivity;

  /***
   * The navigation host fragment
   */
  @NonNull public final FragmentContainerView mainActivityNavigationHostFragment;

  /**
   * Only bind calls this, and only after the container has been found, so no field is ever null;
   * rootView and mainActivity get the same object.
   */
  private ActivityMainBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout mainActivity,
      @NonNull FragmentContainerView mainActivityNavigationHostFragment) {
    this.rootView = rootView;
    this.mainActivity = mainActivity;
    this.mainActivityNavigationHostFragment = mainActivityNavigationHostFragment;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater take layout params from the parent
    // without adding the view; the add happens below only on request, so attachToParent true needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(@NonNull View rootView) {
    ConstraintLayout mainActivity = (ConstraintLayout) rootView;

    int id = R.id.main_activity_navigation_host_fragment;
    FragmentContainerView mainActivityNavigationHostFragment =
        ViewBindings.findChildViewById(rootView, id);
    if (mainActivityNavigationHostFragment == null) {
      // The message names the full resource, e.g.
      // com.lanvalio.bic.panelist:id/main_activity_navigation_host_fragment, so the absent view is
      // clear.
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    return new ActivityMainBinding(
        (ConstraintLayout) rootView,
        mainActivity,
        mainActivityNavigationHostFragment);
  }
}
