/*
 * Binds the loading layout to typed references for a Lottie animation view, a progress image, the
 * RelativeLayout around that image, a title text and the ConstraintLayout root. Both inflate
 * overloads inflate detached, add the view to a parent only on request, and call bind. bind
 * resolves each child by id in a fixed order and throws NullPointerException naming the first
 * missing one. loadingRoot and the private rootView are the same object.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.lanvalio.bic.panelist.R;

public final class LoadingBinding implements ViewBinding {

  /***
   * The root view of this view binding
   */
  @NonNull private final ConstraintLayout rootView;

  /***
   * Loading animation
   */
  @NonNull public final LottieAnimationView loadingAnimation;

  /***
   * Loading progress
   */
  @NonNull public final ImageView loadingProgress;

  /***
   * Loading progress container
   */
  @NonNull public final RelativeLayout loadingProgressContainer;

  /***
   * Loading root view
   */
  @NonNull public final ConstraintLayout loadingRoot;

  /***
   * Loading title description
   */
  @NonNull public final TextView loadingTitle;

  /**
   * Only bind calls this, after every lookup has succeeded, so none of the public fields is null.
   */
  private LoadingBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView loadingAnimation,
      @NonNull ImageView loadingProgress,
      @NonNull RelativeLayout loadingProgressContainer,
      @NonNull ConstraintLayout loadingRoot,
      @NonNull TextView loadingTitle) {
    this.rootView = rootView;
    this.loadingAnimation = loadingAnimation;
    this.loadingProgress = loadingProgress;
    this.loadingProgressContainer = loadingProgressContainer;
    this.loadingRoot = loadingRoot;
    this.loadingTitle = loadingTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static LoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LoadingBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only; attachToParent true requires a non-null parent
    // for the addView below.
    View root = inflater.inflate(R.layout.loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LoadingBinding bind(@NonNull View rootView) {
    // The target type comes from the assignment, so a view of another class under this id throws
    // ClassCastException here rather than returning null.
    int id = R.id.loading_animation;
    LottieAnimationView loadingAnimation =
        ViewBindings.findChildViewById(rootView, id);
    if (loadingAnimation == null) {
      // Example message: Missing required view with ID:
      // com.lanvalio.bic.panelist:id/loading_animation.
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // The progress image is looked up before its container. Each is found by its own id, so the
    // lookup does not depend on how they are nested.
    id = R.id.loading_progress;
    ImageView loadingProgress =
        ViewBindings.findChildViewById(rootView, id);
    if (loadingProgress == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // The container is typed as RelativeLayout; if the layout changes this view's class, the cast
    // here fails even though the id is present.
    id = R.id.loading_progress_container;
    RelativeLayout loadingProgressContainer =
        ViewBindings.findChildViewById(rootView, id);
    if (loadingProgressContainer == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // The root is taken from the argument because the child search never returns the root itself;
    // a root of another type throws ClassCastException.
    ConstraintLayout loadingRoot = (ConstraintLayout) rootView;

    id = R.id.loading_title;
    TextView loadingTitle =
        ViewBindings.findChildViewById(rootView, id);
    if (loadingTitle == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // Arguments follow the constructor's order, with the root given as both rootView and
    // loadingRoot.
    return new LoadingBinding(
        (ConstraintLayout) rootView,
        loadingAnimation,
        loadingProgress,
        loadingProgressContainer,
        loadingRoot,
        loadingTitle);
  }
}
