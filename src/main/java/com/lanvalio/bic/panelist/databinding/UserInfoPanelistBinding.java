/*
 * Holds typed references to the eleven child views of the user_info_panelist layout and to its
 * ConstraintLayout root. Either inflate method builds the view tree from
 * R.layout.user_info_panelist and hands the root to bind. bind finds each required child by ID,
 * stops at the first one that is missing, and otherwise passes them all to the private
 * constructor. The binding keeps no other state, so a layout that drops a required ID fails only
 * when bind runs.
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

public final class UserInfoPanelistBinding implements ViewBinding {

    /**
     * Same object as userInfoPanelistRoot; it is kept private and reached through getRoot to meet
     * the ViewBinding interface.
     */
    @NonNull

    private final ConstraintLayout rootView;

    /**
     * Declared as a plain View, so bind accepts any widget type found under
     * user_info_category_divider.
     */
    public final View userInfoCategoryDivider;

    public final TextView userInfoCategoryTitle;

    public final TextView userInfoCategoryValue;

    public final TextView userInfoHelp;

    public final TextView userInfoHelpAbort;

    public final View userInfoIdentifierDivider;

    public final TextView userInfoIdentifierTitle;

    public final TextView userInfoIdentifierValue;

    @NonNull

    public final ConstraintLayout userInfoPanelistRoot;

    public final TextView userInfoShavesTitle;

    public final TextView userInfoShavesValue;

    /**
     * Only bind calls this, and only after every lookup returned non-null, so no field is ever
     * null.
     */
    private UserInfoPanelistBinding(@NonNull ConstraintLayout rootView,
            @NonNull View userInfoCategoryDivider, @NonNull TextView userInfoCategoryTitle,
            @NonNull TextView userInfoCategoryValue, @NonNull TextView userInfoHelp,
            @NonNull TextView userInfoHelpAbort, @NonNull View userInfoIdentifierDivider,
            @NonNull TextView userInfoIdentifierTitle, @NonNull TextView userInfoIdentifierValue,
            @NonNull ConstraintLayout userInfoPanelistRoot,
            @NonNull TextView userInfoShavesTitle, @NonNull TextView userInfoShavesValue) {
        this.rootView = rootView;
        this.userInfoCategoryDivider = userInfoCategoryDivider;
        this.userInfoCategoryTitle = userInfoCategoryTitle;
        this.userInfoCategoryValue = userInfoCategoryValue;
        this.userInfoHelp = userInfoHelp;
        this.userInfoHelpAbort = userInfoHelpAbort;
        this.userInfoIdentifierDivider = userInfoIdentifierDivider;
        this.userInfoIdentifierTitle = userInfoIdentifierTitle;
        this.userInfoIdentifierValue = userInfoIdentifierValue;
        this.userInfoPanelistRoot = userInfoPanelistRoot;
        this.userInfoShavesTitle = userInfoShavesTitle;
        this.userInfoShavesValue = userInfoShavesValue;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static UserInfoPanelistBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the layout root's layout_ attributes are not resolved against any
        // parent, and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static UserInfoPanelistBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here so that the inflater returns the layout root itself
        // and not parent. parent still supplies the layout params, and attaching is done by hand
        // below.
        View root = inflater.inflate(R.layout.user_info_panelist, parent, false);
        // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static UserInfoPanelistBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each lookup stores its ID in id before searching, so a break leaves id naming the first
        // missing view. For example, if user_info_help is absent, the three category lookups pass,
        // id becomes R.id.user_info_help, and the code after the block reports that ID.
        missingId: {
            id = R.id.user_info_category_divider;
            View userInfoCategoryDivider = ViewBindings.findChildViewById(rootView, id);
            if (userInfoCategoryDivider == null) {
                break missingId;
            }

            id = R.id.user_info_category_title;
            TextView userInfoCategoryTitle = ViewBindings.findChildViewById(rootView, id);
            if (userInfoCategoryTitle == null) {
                break missingId;
            }

            id = R.id.user_info_category_value;
            TextView userInfoCategoryValue = ViewBindings.findChildViewById(rootView, id);
            if (userInfoCategoryValue == null) {
                break missingId;
            }

            id = R.id.user_info_help;
            TextView userInfoHelp = ViewBindings.findChildViewById(rootView, id);
            if (userInfoHelp == null) {
                break missingId;
            }

            id = R.id.user_info_help_abort;
            TextView userInfoHelpAbort = ViewBindings.findChildViewById(rootView, id);
            if (userInfoHelpAbort == null) {
                break missingId;
            }

            id = R.id.user_info_identifier_divider;
            View userInfoIdentifierDivider = ViewBindings.findChildViewById(rootView, id);
            if (userInfoIdentifierDivider == null) {
                break missingId;
            }

            id = R.id.user_info_identifier_title;
            TextView userInfoIdentifierTitle = ViewBindings.findChildViewById(rootView, id);
            if (userInfoIdentifierTitle == null) {
                break missingId;
            }

            id = R.id.user_info_identifier_value;
            TextView userInfoIdentifierValue = ViewBindings.findChildViewById(rootView, id);
            if (userInfoIdentifierValue == null) {
                break missingId;
            }

            // The root itself serves as the panelist root. A root that is not a ConstraintLayout
            // throws ClassCastException here, but only if the eight lookups above passed.
            ConstraintLayout userInfoPanelistRoot = (ConstraintLayout) rootView;

            id = R.id.user_info_shaves_title;
            TextView userInfoShavesTitle = ViewBindings.findChildViewById(rootView, id);
            if (userInfoShavesTitle == null) {
                break missingId;
            }

            id = R.id.user_info_shaves_value;
            TextView userInfoShavesValue = ViewBindings.findChildViewById(rootView, id);
            if (userInfoShavesValue == null) {
                break missingId;
            }

            return new UserInfoPanelistBinding((ConstraintLayout) rootView,
                    userInfoCategoryDivider, userInfoCategoryTitle, userInfoCategoryValue,
                    userInfoHelp, userInfoHelpAbort, userInfoIdentifierDivider,
                    userInfoIdentifierTitle, userInfoIdentifierValue, userInfoPanelistRoot,
                    userInfoShavesTitle, userInfoShavesValue);
        }
        // Reached only through a break. getResourceName turns the numeric id into its resource
        // name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
