/*
 * Gives typed access to the views of the user_info layout under a ConstraintLayout root. inflate
 * creates the tree and passes its root to bind, which resolves five required children by id, casts
 * the root, and only then calls the private constructor. Any missing child stops construction with
 * an exception naming the first id not found, so a built binding has no null fields.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.panelist.R;

public final class UserInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout userInfoContainer;

  @NonNull
  public final ConstraintLayout userInfoNextBtn;

  @NonNull
  public final ImageView userInfoNextBtnIco;

  @NonNull
  public final TextView userInfoNextBtnText;

  @NonNull
  public final ConstraintLayout userInfoRoot;

  /**
   * Private; bind calls it only once every lookup has returned a view, and the references are
   * stored as given.
   */
  private UserInfoBinding(@NonNull ConstraintLayout rootView, @NonNull Toolbar toolbar,
      @NonNull FrameLayout userInfoContainer, @NonNull ConstraintLayout userInfoNextBtn,
      @NonNull ImageView userInfoNextBtnIco, @NonNull TextView userInfoNextBtnText,
      @NonNull ConstraintLayout userInfoRoot) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.userInfoContainer = userInfoContainer;
    this.userInfoNextBtn = userInfoNextBtn;
    this.userInfoNextBtnIco = userInfoNextBtnIco;
    this.userInfoNextBtnText = userInfoNextBtnText;
    this.userInfoRoot = userInfoRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation; attaching happens afterwards by
    // addView, so attachToParent true with a null parent fails there.
    View root = inflater.inflate(R.layout.user_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserInfoBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still in "id".
    int id;
    // The toolbar is checked first, so with both it and the container missing the message names
    // toolbar; the lookup searches only below this root, not the whole screen.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.user_info_container;
      FrameLayout userInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (userInfoContainer == null) {
        break missingId;
      }

      id = R.id.user_info_next_btn;
      ConstraintLayout userInfoNextBtn = ViewBindings.findChildViewById(rootView, id);
      if (userInfoNextBtn == null) {
        break missingId;
      }

      id = R.id.user_info_next_btn_ico;
      ImageView userInfoNextBtnIco = ViewBindings.findChildViewById(rootView, id);
      if (userInfoNextBtnIco == null) {
        break missingId;
      }

      id = R.id.user_info_next_btn_text;
      TextView userInfoNextBtnText = ViewBindings.findChildViewById(rootView, id);
      if (userInfoNextBtnText == null) {
        break missingId;
      }

      // The root is cast, not found by id; a root of another type throws ClassCastException rather
      // than the missing-view exception.
      ConstraintLayout userInfoRoot = (ConstraintLayout) rootView;

      return new UserInfoBinding((ConstraintLayout) rootView, toolbar, userInfoContainer,
          userInfoNextBtn, userInfoNextBtnIco, userInfoNextBtnText, userInfoRoot);
    }
    // id holds the id set just before the failed lookup; for a missing next button the message
    // ends in ":id/user_info_next_btn".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
