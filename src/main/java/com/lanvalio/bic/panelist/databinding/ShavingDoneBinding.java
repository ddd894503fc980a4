/*
 * Gives typed access to the views of the shaving_done layout, whose root is a ConstraintLayout.
 * inflate builds the tree and bind looks up the three required children by id, casts the root, and
 * only then constructs the binding. Any missing child makes bind throw, naming the first id that
 * was not found.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.panelist.R;

public final class ShavingDoneBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView shavingDoneBtn;

  @NonNull
  public final TextView shavingDoneImage;

  @NonNull
  public final ConstraintLayout shavingDoneRoot;

  @NonNull
  public final TextView shavingDoneTitle;

  /**
   * Private, so every instance comes from bind with all four references non-null.
   */
  private ShavingDoneBinding(@NonNull ConstraintLayout rootView, @NonNull TextView shavingDoneBtn,
      @NonNull TextView shavingDoneImage, @NonNull ConstraintLayout shavingDoneRoot,
      @NonNull TextView shavingDoneTitle) {
    this.rootView = rootView;
    this.shavingDoneBtn = shavingDoneBtn;
    this.shavingDoneImage = shavingDoneImage;
    this.shavingDoneRoot = shavingDoneRoot;
    this.shavingDoneTitle = shavingDoneTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShavingDoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShavingDoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent only supplies layout params; the view is attached afterwards by addView when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.shaving_done, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShavingDoneBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still in "id".
    int id;
    // The button is checked before the image and the title, so when several are missing the
    // message names the earliest in this order.
    missingId: {
      id = R.id.shaving_done_btn;
      TextView shavingDoneBtn = ViewBindings.findChildViewById(rootView, id);
      if (shavingDoneBtn == null) {
        break missingId;
      }

      id = R.id.shaving_done_image;
      TextView shavingDoneImage = ViewBindings.findChildViewById(rootView, id);
      if (shavingDoneImage == null) {
        break missingId;
      }

      // The root comes from a cast, not a lookup, so a non-ConstraintLayout root throws
      // ClassCastException instead of the missing-view exception.
      ConstraintLayout shavingDoneRoot = (ConstraintLayout) rootView;

      id = R.id.shaving_done_title;
      TextView shavingDoneTitle = ViewBindings.findChildViewById(rootView, id);
      if (shavingDoneTitle == null) {
        break missingId;
      }

      return new ShavingDoneBinding((ConstraintLayout) rootView, shavingDoneBtn, shavingDoneImage,
          shavingDoneRoot, shavingDoneTitle);
    }
    // If, say, the title lookup fails, id is shaving_done_title and the message ends in
    // ":id/shaving_done_title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
