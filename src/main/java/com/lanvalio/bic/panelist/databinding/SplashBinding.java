/*
 * Gives typed access to the splash layout, whose ConstraintLayout root holds one required
 * TextureView child. inflate builds the tree and bind looks up that child and casts the root
 * before constructing. A missing preview makes bind throw with its id.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.panelist.R;

public final class SplashBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextureView preview;

  @NonNull
  public final ConstraintLayout splashRoot;

  private SplashBinding(@NonNull ConstraintLayout rootView, @NonNull TextureView preview,
      @NonNull ConstraintLayout splashRoot) {
    this.rootView = rootView;
    this.preview = preview;
    this.splashRoot = splashRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplashBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Adds the root to parent only when asked, which then needs a non-null parent; the returned
    // binding always wraps the inflated root.
    View root = inflater.inflate(R.layout.splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplashBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still in "id".
    int id;
    missingId: {
      // preview is the only id looked up, so it is the only name the exception can report.
      id = R.id.preview;
      TextureView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      // Cast rather than looked up; a root that is not a ConstraintLayout throws
      // ClassCastException here.
      ConstraintLayout splashRoot = (ConstraintLayout) rootView;

      return new SplashBinding((ConstraintLayout) rootView, preview, splashRoot);
    }
    // Reached only when preview was not found; the message ends in ":id/preview".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
