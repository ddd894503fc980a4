/*
 * Wraps the questionnaire layout, a ConstraintLayout root holding a WebView, and gives callers
 * direct typed access to both. The inflate methods load the layout and pass the root to bind,
 * which looks up the WebView and constructs the binding. The root is stored twice, as rootView and
 * questionnaireRoot, and both point at the same object.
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

public final class QuestionnaireBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout questionnaireRoot;

  @NonNull
  public final WebView questionnaireWebview;

  private QuestionnaireBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout questionnaireRoot, @NonNull WebView questionnaireWebview) {
    this.rootView = rootView;
    this.questionnaireRoot = questionnaireRoot;
    this.questionnaireWebview = questionnaireWebview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuestionnaireBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuestionnaireBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so that layout parameters resolve, and attaching happens
    // separately. Calling with attachToParent true and a null parent therefore fails in addView.
    View root = inflater.inflate(R.layout.questionnaire, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuestionnaireBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // A root that is not a ConstraintLayout throws ClassCastException here, before any id is
      // recorded.
      ConstraintLayout questionnaireRoot = (ConstraintLayout) rootView;

      id = R.id.questionnaire_webview;
      WebView questionnaireWebview = ViewBindings.findChildViewById(rootView, id);
      if (questionnaireWebview == null) {
        break missingId;
      }

      return new QuestionnaireBinding((ConstraintLayout) rootView, questionnaireRoot,
          questionnaireWebview);
    }
    // Only the WebView lookup can break out, so on this path id is always
    // R.id.questionnaire_webview.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
