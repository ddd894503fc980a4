/*
 * Gives typed access to the two child views of the user_info_squad layout, an image and a number
 * text, plus its ConstraintLayout root. inflate creates the tree and calls bind. bind resolves
 * both children by ID and throws if either is missing, then builds the binding through the private
 * constructor.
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

public final class UserInfoSquadBinding implements ViewBinding {

    @NonNull

    private final ConstraintLayout rootView;

    public final ImageView userInfoSquadBladesImage;

    public final TextView userInfoSquadBladesNumberText;

    @NonNull

    public final ConstraintLayout userInfoSquadRoot;

    private UserInfoSquadBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView userInfoSquadBladesImage,
            @NonNull TextView userInfoSquadBladesNumberText,
            @NonNull ConstraintLayout userInfoSquadRoot) {
        this.rootView = rootView;
        this.userInfoSquadBladesImage = userInfoSquadBladesImage;
        this.userInfoSquadBladesNumberText = userInfoSquadBladesNumberText;
        this.userInfoSquadRoot = userInfoSquadRoot;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static UserInfoSquadBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static UserInfoSquadBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false so that the returned view is the layout root. parent
        // only supplies layout params. Attaching happens below when requested, and that needs
        // parent to be non-null.
        View root = inflater.inflate(R.layout.user_info_squad, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static UserInfoSquadBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // If the blades image is missing, the break happens with id still set to
        // R.id.user_info_squad_blades_image, so the exception names that view. The number text is
        // checked only after the image passes.
        missingId: {
            id = R.id.user_info_squad_blades_image;
            ImageView userInfoSquadBladesImage = ViewBindings.findChildViewById(rootView, id);
            if (userInfoSquadBladesImage == null) {
                break missingId;
            }

            id = R.id.user_info_squad_blades_number_text;
            TextView userInfoSquadBladesNumberText = ViewBindings.findChildViewById(rootView, id);
            if (userInfoSquadBladesNumberText == null) {
                break missingId;
            }

            // rootView and userInfoSquadRoot both end up pointing to this one object. A root of
            // any other type throws ClassCastException.
            ConstraintLayout userInfoSquadRoot = (ConstraintLayout) rootView;

            return new UserInfoSquadBinding((ConstraintLayout) rootView,
                    userInfoSquadBladesImage, userInfoSquadBladesNumberText, userInfoSquadRoot);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
