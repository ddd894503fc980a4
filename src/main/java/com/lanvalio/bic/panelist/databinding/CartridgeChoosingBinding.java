/*
 * Binds the cartridge_choosing layout, a ConstraintLayout root with a toolbar, texts, two choice
 * buttons made as TextViews, and the containers that group them. The inflate overloads inflate the
 * layout detached, add it to a parent only on request, and call bind. bind resolves ten children
 * by id in a fixed order and stops at the first one missing with a NullPointerException that names
 * it. It takes the root layout straight from the view it is given. Every reference is set once and
 * never changes.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.panelist.R;

public final class CartridgeChoosingBinding implements ViewBinding {

  /***
   * The root view of this view binding
   */
  @NonNull private final ConstraintLayout rootView;

  /***
   * Button to choose current cartridge
   */
  @NonNull public final TextView btnCurrentCartridge;

  /***
   * Button to choose new cartridge
   */
  @NonNull public final TextView btnNewCartridge;

  /***
   * Container of the two choosing buttons
   */
  @NonNull public final ConstraintLayout cartridgeChoosingButtonsContainer;

  /***
   * Main container of the choosing layout
   */
  @NonNull public final ConstraintLayout cartridgeChoosingMain;

  /***
   * Root view of the layout
   */
  @NonNull public final ConstraintLayout cartridgeChoosingRoot;

  /***
   * Contact support title
   */
  @NonNull public final TextView contactSupportTitle;

  /***
   * Container for contact support informations
   */
  @NonNull public final ConstraintLayout headChooseContactContainer;

  /***
   * Contact support email address
   */
  @NonNull public final TextView headChooseContactEmail;

  /***
   * Privacy policy description
   */
  @NonNull public final TextView privacyText;

  /***
   * Title of this layout
   */
  @NonNull public final TextView title;

  /***
   * Toolbar of this layout
   */
  @NonNull public final Toolbar toolbar;

  /**
   * Only bind calls this, after all ten children have been found, so no public field is null;
   * rootView and cartridgeChoosingRoot receive the same object.
   */
  private CartridgeChoosingBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull TextView btnCurrentCartridge,
      @NonNull TextView btnNewCartridge,
      @NonNull ConstraintLayout cartridgeChoosingButtonsContainer,
      @NonNull ConstraintLayout cartridgeChoosingMain,
      @NonNull ConstraintLayout cartridgeChoosingRoot,
      @NonNull TextView contactSupportTitle,
      @NonNull ConstraintLayout headChooseContactContainer,
      @NonNull TextView headChooseContactEmail,
      @NonNull TextView privacyText,
      @NonNull TextView title,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnCurrentCartridge = btnCurrentCartridge;
    this.btnNewCartridge = btnNewCartridge;
    this.cartridgeChoosingButtonsContainer = cartridgeChoosingButtonsContainer;
    this.cartridgeChoosingMain = cartridgeChoosingMain;
    this.cartridgeChoosingRoot = cartridgeChoosingRoot;
    this.contactSupportTitle = contactSupportTitle;
    this.headChooseContactContainer = headChooseContactContainer;
    this.headChooseContactEmail = headChooseContactEmail;
    this.privacyText = privacyText;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static CartridgeChoosingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static CartridgeChoosingBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attach false takes layout params from the parent; the view is
    // added below only on request, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.cartridge_choosing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static CartridgeChoosingBinding bind(@NonNull View rootView) {
    // Lookups run in alphabetical field order and stop at the first miss. A layout lacking both
    // btnNewCartridge and toolbar therefore fails naming btnNewCartridge, and toolbar is never
    // checked.
    int id = R.id.btnCurrentCartridge;
    TextView btnCurrentCartridge =
        ViewBindings.findChildViewById(rootView, id);
    if (btnCurrentCartridge == null) {
      // The name has the package:type/entry form, e.g.
      // com.lanvalio.bic.panelist:id/btnCurrentCartridge.
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    id = R.id.btnNewCartridge;
    TextView btnNewCartridge =
        ViewBindings.findChildViewById(rootView, id);
    if (btnNewCartridge == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // The lookup searches the subtree under each child of the root. Containers and the widgets
    // nested inside them are all found directly by id, whatever their depth.
    id = R.id.cartridge_choosing_buttons_container;
    ConstraintLayout cartridgeChoosingButtonsContainer =
        ViewBindings.findChildViewById(rootView, id);
    if (cartridgeChoosingButtonsContainer == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    id = R.id.cartridge_choosing_main;
    ConstraintLayout cartridgeChoosingMain =
        ViewBindings.findChildViewById(rootView, id);
    if (cartridgeChoosingMain == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // The child lookup never matches the root itself, so the root is cast from the argument; a
    // root that is not a ConstraintLayout throws ClassCastException.
    ConstraintLayout cartridgeChoosingRoot = (ConstraintLayout) rootView;

    id = R.id.contactSupportTitle;
    TextView contactSupportTitle =
        ViewBindings.findChildViewById(rootView, id);
    if (contactSupportTitle == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // The contact container and the email text inside it are each required; a layout that keeps
    // the email but drops the container id still fails at this step.
    id = R.id.head_choose_contact_container;
    ConstraintLayout headChooseContactContainer =
        ViewBindings.findChildViewById(rootView, id);
    if (headChooseContactContainer == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    id = R.id.head_choose_contact_email;
    TextView headChooseContactEmail =
        ViewBindings.findChildViewById(rootView, id);
    if (headChooseContactEmail == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    id = R.id.privacyText;
    TextView privacyText =
        ViewBindings.findChildViewById(rootView, id);
    if (privacyText == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // When more than one descendant carries the id title, findViewById returns the first match,
    // searching the root's children in order.
    id = R.id.title;
    TextView title =
        ViewBindings.findChildViewById(rootView, id);
    if (title == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    id = R.id.toolbar;
    Toolbar toolbar =
        ViewBindings.findChildViewById(rootView, id);
    if (toolbar == null) {
      String name = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    // Several neighbouring parameters share a type, so swapping two of them would still compile;
    // this order must match the constructor exactly.
    return new CartridgeChoosingBinding(
        (ConstraintLayout) rootView,
        btnCurrentCartridge,
        btnNewCartridge,
        cartridgeChoosingButtonsContainer,
        cartridgeChoosingMain,
        cartridgeChoosingRoot,
        contactSupportTitle,
        headChooseContactContainer,
        headChooseContactEmail,
        privacyText,
        title,
        toolbar);
  }
}
