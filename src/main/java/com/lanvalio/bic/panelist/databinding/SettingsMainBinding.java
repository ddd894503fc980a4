/*
 * Binds the settings_main layout: a logo image, app-version, send-log and title text views, and a
 * Toolbar, all under a ConstraintLayout root. inflate creates the view hierarchy and calls bind.
 * bind finds each child by id and throws with the resource name of the first one absent. Otherwise
 * it returns a binding whose fields stay fixed for its lifetime.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.panelist.R;

public final class SettingsMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView mainLogo;

  @NonNull
  public final TextView settingsMainAppVersion;

  @NonNull
  public final ConstraintLayout settingsMainRoot;

  @NonNull
  public final TextView settingsMainSendLog;

  @NonNull
  public final TextView settingsMainTitle;

  @NonNull
  public final Toolbar toolbar;

  private SettingsMainBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView mainLogo,
      @NonNull TextView settingsMainAppVersion, @NonNull ConstraintLayout settingsMainRoot,
      @NonNull TextView settingsMainSendLog, @NonNull TextView settingsMainTitle,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.mainLogo = mainLogo;
    this.settingsMainAppVersion = settingsMainAppVersion;
    this.settingsMainRoot = settingsMainRoot;
    this.settingsMainSendLog = settingsMainSendLog;
    this.settingsMainTitle = settingsMainTitle;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters during inflation. The root joins the parent
    // only through the addView below, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.settings_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.main_logo;
      ImageView mainLogo = ViewBindings.findChildViewById(rootView, id);
      if (mainLogo == null) {
        break missingId;
      }

      id = R.id.settings_main_app_version;
      TextView settingsMainAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (settingsMainAppVersion == null) {
        break missingId;
      }

      // This cast sits between the lookups but sets no id. A root of the wrong type raises
      // ClassCastException rather than the missing-view exception.
      ConstraintLayout settingsMainRoot = (ConstraintLayout) rootView;

      id = R.id.settings_main_send_log;
      TextView settingsMainSendLog = ViewBindings.findChildViewById(rootView, id);
      if (settingsMainSendLog == null) {
        break missingId;
      }

      id = R.id.settings_main_title;
      TextView settingsMainTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsMainTitle == null) {
        break missingId;
      }

      // The field is the androidx.appcompat Toolbar. A view under R.id.toolbar that is a different
      // Toolbar class fails the typed assignment with ClassCastException.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new SettingsMainBinding((ConstraintLayout) rootView, mainLogo, settingsMainAppVersion,
          settingsMainRoot, settingsMainSendLog, settingsMainTitle, toolbar);
    }
    // For example, with the send-log view missing, main_logo and settings_main_app_version
    // resolve. id then becomes R.id.settings_main_send_log, and the break leads here with that
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
