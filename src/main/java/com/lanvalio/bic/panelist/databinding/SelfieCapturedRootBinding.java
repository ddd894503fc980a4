/*
 * Binds the selfie_captured_root layout: an ImageView, a title, and a container holding two
 * TextViews used as yes and no controls, all under a ConstraintLayout root. Both inflate overloads
 * lead into bind. It searches the root for each child in turn and builds the binding only when all
 * five are found, using the cast root as both rootView and selfieCapturedRoot.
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

public final class SelfieCapturedRootBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView selfieCaptured;

  @NonNull
  public final ConstraintLayout selfieCapturedBtnContainer;

  @NonNull
  public final TextView selfieCapturedBtnNo;

  @NonNull
  public final TextView selfieCapturedBtnYes;

  @NonNull
  public final ConstraintLayout selfieCapturedRoot;

  @NonNull
  public final TextView selfieCapturedTitle;

  private SelfieCapturedRootBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView selfieCaptured, @NonNull ConstraintLayout selfieCapturedBtnContainer,
      @NonNull TextView selfieCapturedBtnNo, @NonNull TextView selfieCapturedBtnYes,
      @NonNull ConstraintLayout selfieCapturedRoot, @NonNull TextView selfieCapturedTitle) {
    this.rootView = rootView;
    this.selfieCaptured = selfieCaptured;
    this.selfieCapturedBtnContainer = selfieCapturedBtnContainer;
    this.selfieCapturedBtnNo = selfieCapturedBtnNo;
    this.selfieCapturedBtnYes = selfieCapturedBtnYes;
    this.selfieCapturedRoot = selfieCapturedRoot;
    this.selfieCapturedTitle = selfieCapturedTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelfieCapturedRootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelfieCapturedRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater derive layout parameters from
    // it without adding the view. A caller that passes attachToParent false can then add the root
    // itself later.
    View root = inflater.inflate(R.layout.selfie_captured_root, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelfieCapturedRootBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If any lookup fails, the code breaks out of this labelled block past the return, skipping
    // construction, and reaches the exception below.
    missingId: {
      id = R.id.selfie_captured;
      ImageView selfieCaptured = ViewBindings.findChildViewById(rootView, id);
      if (selfieCaptured == null) {
        break missingId;
      }

      id = R.id.selfie_captured_btn_container;
      ConstraintLayout selfieCapturedBtnContainer = ViewBindings.findChildViewById(rootView, id);
      if (selfieCapturedBtnContainer == null) {
        break missingId;
      }

      // The no and yes views are looked up from rootView, not from selfieCapturedBtnContainer.
      // They are found as long as they sit anywhere below the root.
      id = R.id.selfie_captured_btn_no;
      TextView selfieCapturedBtnNo = ViewBindings.findChildViewById(rootView, id);
      if (selfieCapturedBtnNo == null) {
        break missingId;
      }

      id = R.id.selfie_captured_btn_yes;
      TextView selfieCapturedBtnYes = ViewBindings.findChildViewById(rootView, id);
      if (selfieCapturedBtnYes == null) {
        break missingId;
      }

      ConstraintLayout selfieCapturedRoot = (ConstraintLayout) rootView;

      id = R.id.selfie_captured_title;
      TextView selfieCapturedTitle = ViewBindings.findChildViewById(rootView, id);
      if (selfieCapturedTitle == null) {
        break missingId;
      }

      return new SelfieCapturedRootBinding((ConstraintLayout) rootView, selfieCaptured,
          selfieCapturedBtnContainer, selfieCapturedBtnNo, selfieCapturedBtnYes,
          selfieCapturedRoot, selfieCapturedTitle);
    }
    // For example, if only the yes control is absent, id is R.id.selfie_captured_btn_yes when the
    // break happens, and that name is the one joined into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
