/*
 * Binds the dashboard layout, a ConstraintLayout root holding a WebView, to typed fields. Both
 * inflate overloads create the view detached, add it to a parent only on request, and call bind.
 * bind casts the root and requires the WebView child by its id.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.panelist.R;

public final class DashboardBinding implements ViewBinding {

  /***
   * The root view of this view binding
   */
  @NonNull private final ConstraintLayout rootView;

  /***
   * Dashboard root container
   */
  @NonNull public final ConstraintLayout dashboardRoot;

  /***
   * The webview widget
   */
  @NonNull public final WebView webview;

  private DashboardBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout dashboardRoot,
      @NonNull WebView webview) {
    this.rootView = rootView;
    this.dashboardRoot = dashboardRoot;
    this.webview = webview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static DashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DashboardBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; with attachToParent true it must be non-null
    // for addView.
    View root = inflater.inflate(R.layout.dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DashboardBinding bind(@NonNull View rootView) {
    // dashboardRoot is the root itself cast to ConstraintLayout, so it and rootView are one
    // object; any other root type throws ClassCastException.
    ConstraintLayout dashboardRoot = (ConstraintLayout) rootView;

    int id = R.id.webview;
    WebView webview =
        ViewBindings.findChildViewById(rootView, id);
    // A layout without this id fails here with a message naming it, e.g.
    // com.lanvalio.bic.panelist:id/webview.
    if (webview == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // The root goes in twice, once for getRoot and once for the public dashboardRoot field.
    return new DashboardBinding((ConstraintLayout) rootView, dashboardRoot, webview);
  }
}
