/*
 * Exposes the ten child views of the welcome layout as public final fields, with the
 * ConstraintLayout root returned by getRoot. These include a title, a message, an image and two
 * privacy checkboxes. inflate builds the tree from R.layout.welcome and passes its root to bind.
 * bind looks up each child by ID in a fixed order and stops at the first missing one, reporting it
 * by resource name. Otherwise it hands all of them to the private constructor.
 */
package com.lanvalio.bic.panelist.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvalio.bic.panelist.R;

public final class WelcomeBinding implements ViewBinding {

    /**
     * Returned by getRoot and the same object as welcomeRoot.
     */
    @NonNull

    private final ConstraintLayout rootView;

    public final TextView welcomeGoBtn;

    public final ImageView welcomeImage;

    public final TextView welcomeMessage;

    public final FrameLayout welcomeMessageContainer;

    /**
     * A nested ConstraintLayout found by ID like the other children, distinct from the root.
     */
    public final ConstraintLayout welcomeMessagePrivacyContainer;

    public final CheckBox welcomeMessagePrivacySwitch;

    public final CheckBox welcomeMessagePrivacySwitchDummy;

    public final TextView welcomeMessagePrivacyText;

    @NonNull

    public final ConstraintLayout welcomeRoot;

    public final TextView welcomeTitle;

    /**
     * Private, so instances come only from bind, after every lookup returned non-null.
     */
    private WelcomeBinding(@NonNull ConstraintLayout rootView, @NonNull TextView welcomeGoBtn,
            @NonNull ImageView welcomeImage, @NonNull TextView welcomeMessage,
            @NonNull FrameLayout welcomeMessageContainer,
            @NonNull ConstraintLayout welcomeMessagePrivacyContainer,
            @NonNull CheckBox welcomeMessagePrivacySwitch,
            @NonNull CheckBox welcomeMessagePrivacySwitchDummy,
            @NonNull TextView welcomeMessagePrivacyText, @NonNull ConstraintLayout welcomeRoot,
            @NonNull TextView welcomeTitle) {
        this.rootView = rootView;
        this.welcomeGoBtn = welcomeGoBtn;
        this.welcomeImage = welcomeImage;
        this.welcomeMessage = welcomeMessage;
        this.welcomeMessageContainer = welcomeMessageContainer;
        this.welcomeMessagePrivacyContainer = welcomeMessagePrivacyContainer;
        this.welcomeMessagePrivacySwitch = welcomeMessagePrivacySwitch;
        this.welcomeMessagePrivacySwitchDummy = welcomeMessagePrivacySwitchDummy;
        this.welcomeMessagePrivacyText = welcomeMessagePrivacyText;
        this.welcomeRoot = welcomeRoot;
        this.welcomeTitle = welcomeTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WelcomeBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflating with a null parent and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WelcomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, so the layout root comes back and not parent. parent
        // still supplies the layout params for that root.
        View root = inflater.inflate(R.layout.welcome, parent, false);
        // A true attachToParent requires a non-null parent, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WelcomeBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each lookup writes its ID into id first, so a break reports exactly the failing one. For
        // example, if welcome_message_privacy_switch_dummy is absent, the six lookups before it
        // pass. id then holds R.id.welcome_message_privacy_switch_dummy when control leaves the
        // block.
        missingId: {
            id = R.id.welcome_go_btn;
            TextView welcomeGoBtn = ViewBindings.findChildViewById(rootView, id);
            if (welcomeGoBtn == null) {
                break missingId;
            }

            id = R.id.welcome_image;
            ImageView welcomeImage = ViewBindings.findChildViewById(rootView, id);
            if (welcomeImage == null) {
                break missingId;
            }

            id = R.id.welcome_message;
            TextView welcomeMessage = ViewBindings.findChildViewById(rootView, id);
            if (welcomeMessage == null) {
                break missingId;
            }

            id = R.id.welcome_message_container;
            FrameLayout welcomeMessageContainer = ViewBindings.findChildViewById(rootView, id);
            if (welcomeMessageContainer == null) {
                break missingId;
            }

            id = R.id.welcome_message_privacy_container;
            ConstraintLayout welcomeMessagePrivacyContainer = ViewBindings
                    .findChildViewById(rootView, id);
            if (welcomeMessagePrivacyContainer == null) {
                break missingId;
            }

            id = R.id.welcome_message_privacy_switch;
            CheckBox welcomeMessagePrivacySwitch = ViewBindings.findChildViewById(rootView, id);
            if (welcomeMessagePrivacySwitch == null) {
                break missingId;
            }

            id = R.id.welcome_message_privacy_switch_dummy;
            CheckBox welcomeMessagePrivacySwitchDummy = ViewBindings.findChildViewById(rootView, id);
            if (welcomeMessagePrivacySwitchDummy == null) {
                break missingId;
            }

            id = R.id.welcome_message_privacy_text;
            TextView welcomeMessagePrivacyText = ViewBindings.findChildViewById(rootView, id);
            if (welcomeMessagePrivacyText == null) {
                break missingId;
            }

            // Casting the root here throws ClassCastException for a non-ConstraintLayout root.
            // That happens after the eight lookups above pass and before welcome_title is checked.
            ConstraintLayout welcomeRoot = (ConstraintLayout) rootView;

            id = R.id.welcome_title;
            TextView welcomeTitle = ViewBindings.findChildViewById(rootView, id);
            if (welcomeTitle == null) {
                break missingId;
            }

            return new WelcomeBinding((ConstraintLayout) rootView, welcomeGoBtn, welcomeImage,
                    welcomeMessage, welcomeMessageContainer, welcomeMessagePrivacyContainer,
                    welcomeMessagePrivacySwitch, welcomeMessagePrivacySwitchDummy,
                    welcomeMessagePrivacyText, welcomeRoot, welcomeTitle);
        }
        // Reached only through a break. The numeric id is turned into its resource name so the
        // exception names the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
