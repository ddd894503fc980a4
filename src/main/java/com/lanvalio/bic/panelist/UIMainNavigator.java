/*
 * Fragment navigator that fills in default slide animations when a navigate call passes no
 * NavOptions. For destinations whose class is listed in mSkipOptions, it strips options entirely
 * so they appear without a transition. UIMain installs it over the default fragment navigator.
 * getNavOptionsBuilder lets callers start from the same defaults and add pop-up rules.
 */
package com.lanvalio.bic.panelist;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigator;
import androidx.navigation.fragment.FragmentNavigator;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Navigator.Name("fragment")
public final class UIMainNavigator extends FragmentNavigator {
    private static final String DTAG = "UIMainNavigator";

    private static final int DEFAULT_ENTER_ANIM = com.lanvalio.appkit.R.anim.slide_in_right;
    private static final int DEFAULT_EXIT_ANIM = com.lanvalio.appkit.R.anim.slide_out_left;
    private static final int DEFAULT_POP_ENTER_ANIM = com.lanvalio.appkit.R.anim.slide_in_left;
    private static final int DEFAULT_POP_EXIT_ANIM = com.lanvalio.appkit.R.anim.slide_out_right;

    // Default transition animation used when no navigation options are given
    private static final NavOptions mNavOptions =
          new NavOptions.Builder().setEnterAnim(DEFAULT_ENTER_ANIM)
                .setExitAnim(DEFAULT_EXIT_ANIM)
                .setPopEnterAnim(DEFAULT_POP_ENTER_ANIM)
                .setPopExitAnim(DEFAULT_POP_EXIT_ANIM)
                .build();

    // Transition animation never played for some specific UI that need to start quietly
    private static final List<String> mSkipOptions =
          ImmutableList.<String>builder().add("com.lanvalio.bic.panelist.UIWelcome").build();

    /**
     * containerId is the id of the view fragments are placed into; UIMain passes its own id, which
     * it also sets on its inflated view.
     */
    UIMainNavigator(@Nonnull final Context context,
                    @Nonnull final FragmentManager fragmentManager,
                    int containerId) {
        super(context, fragmentManager, containerId);
    }

    @Override
    public NavDestination navigate(@Nonnull final Destination destination,
                                   @Nullable Bundle args,
                                   @Nullable NavOptions navOptions,
                                   @Nullable Navigator.Extras navigatorExtras) {
        final String className = destination.getClassName();
        // Listed destinations drop all options, including popUpTo and any custom animation.
        // Navigating to UIWelcome with a builder result still gives no transition and no
        // back-stack popping. Any other destination with null options gets the shared defaults.
        if (mSkipOptions.contains(className)) { navOptions = null; }
        else if (navOptions == null) { navOptions = mNavOptions; }

        return super.navigate(destination, args, navOptions, navigatorExtras);
    }

    /**
     * Returns a fresh builder on each call, so callers can add popUpTo or override an animation
     * without affecting the shared mNavOptions.
     */
    static NavOptions.Builder getNavOptionsBuilder() {
        return new NavOptions.Builder().setEnterAnim(DEFAULT_ENTER_ANIM)
              .setExitAnim(DEFAULT_EXIT_ANIM)
              .setPopEnterAnim(DEFAULT_POP_ENTER_ANIM)
              .setPopExitAnim(DEFAULT_POP_EXIT_ANIM);
    }
}
