/*
 * Binds the error layout to typed references for an image, a title, a message, a retry button made
 * as a TextView, and the ConstraintLayout root. The inflate overloads inflate the layout detached,
 * add it to a parent only on request, then call bind. bind looks up each child by id in a fixed
 * order and throws NullPointerException naming the first that is absent. errorRoot and the private
 * rootView refer to the same root view.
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

public final class ErrorBinding implements ViewBinding {

  /***
   * The root view of this view binding
   */
  @NonNull private final ConstraintLayout rootView;

  /***
   * Error image
   */
  @NonNull public final ImageView errorImage;

  /***
   * Error message description
   */
  @NonNull public final TextView errorMessage;

  /***
   * Error retry button
   */
  @NonNull public final TextView errorRetryBtn;

  /***
   * Error root view
   */
  @NonNull public final ConstraintLayout errorRoot;

  /***
   * Error title description
   */
  @NonNull public final TextView errorTitle;

  /**
   * Called only from bind once every child lookup has succeeded, so all public fields are
   * non-null.
   */
  private ErrorBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull ImageView errorImage,
      @NonNull TextView errorMessage,
      @NonNull TextView errorRetryBtn,
      @NonNull ConstraintLayout errorRoot,
      @NonNull TextView errorTitle) {
    this.rootView = rootView;
    this.errorImage = errorImage;
    this.errorMessage = errorMessage;
    this.errorRetryBtn = errorRetryBtn;
    this.errorRoot = errorRoot;
    this.errorTitle = errorTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ErrorBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the view the parent's layout params without adding
    // it; attachToParent true then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ErrorBinding bind(@NonNull View rootView) {
    // Each lookup reuses id so the failure branch reports the id that was just searched; the order
    // is image, message, retry button, title.
    int id = R.id.error_image;
    ImageView errorImage =
        ViewBindings.findChildViewById(rootView, id);
    if (errorImage == null) {
      // The message uses the package:type/entry form, e.g.
      // com.lanvalio.bic.panelist:id/error_image.
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    id = R.id.error_message;
    TextView errorMessage =
        ViewBindings.findChildViewById(rootView, id);
    if (errorMessage == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // The retry control is typed as a TextView, so any view whose class extends TextView satisfies
    // this lookup.
    id = R.id.error_retry_btn;
    TextView errorRetryBtn =
        ViewBindings.findChildViewById(rootView, id);
    if (errorRetryBtn == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // The root is cast instead of looked up because the child search skips the root itself; a
    // non-ConstraintLayout root throws ClassCastException.
    ConstraintLayout errorRoot = (ConstraintLayout) rootView;

    id = R.id.error_title;
    TextView errorTitle =
        ViewBindings.findChildViewById(rootView, id);
    if (errorTitle == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // The root is passed both as rootView and as errorRoot, in the constructor's parameter order.
    return new ErrorBinding(
        (ConstraintLayout) rootView,
        errorImage,
        errorMessage,
        errorRetryBtn,
        errorRoot,
        errorTitle);
  }
}
