package com.lanvalio.bic.panelist;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.bic.panelist.camera.qrcode.QrCodeContent;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.bic.panelist.util.UIUtil;

import javax.annotation.Nonnull;

/**
 * This page displays all user info.
 */
public class UIUserInfo extends UIBase {

    private static final String DTAG = "UIUserInfo";

    // Network controller
    private NetworkController mNetworkController = null;

    // Information elements
    private ViewGroup mInfoDataContainer = null;
    private ViewGroup mInfoDataSquad = null;
    private ViewGroup mInfoDataPanelist = null;
    private TextView mUserShaverHeadBladesCount = null;
    private ImageView mUserShaverHeadImage = null;
    private TextView mUserShavesCount = null;
    private TextView mUserIdentifier = null;
    private TextView mUserCategory = null;
    private View mView = null;

    /**
     * Button handling callback.
     */
    private final View.OnClickListener mOnClickListener = (View v) -> {
        final int id = v.getId();

        if (id == R.id.user_info_help_abort) {
            // The help text doubles as an abort action and goes back one screen.
            Navigation.findNavController(v).popBackStack();
        } else if (id == R.id.user_info_next_btn) {
            onStartSession();
        }
    };

    /**
     * Toolbar item click listener.
     */
    private final Toolbar.OnMenuItemClickListener mToolbarItemClickListener = (MenuItem item) -> {
        final int id = item.getItemId();

        if (id == R.id.action_settings) {
            Navigation.findNavController(mView).navigate(R.id.UISettingsMain);
        }
        // Returning true consumes every menu click, including ids not handled above.
        return true;
    };

    /**
     * Called when the fragment is created. This is called after onAttach and before
     * onCreateView().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");

        // Get network controller
        mNetworkController = NetworkController.getInstance(requireContext());
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(
            @Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");

        // This view is still valid
        if (mView != null) {
            // Return the kept view so its state survives when the user navigates back.
            // onViewCreated still runs again on it.
            return mView;
        }

        // Create the view from resources
        mView = inflater.inflate(R.layout.user_info, container, false);

        // Account for the status bar
        final Toolbar toolbar = mView.findViewById(R.id.toolbar);
        offsetStatusBar(toolbar);

        return mView;
    }

    /**
     * Called immediately after onCreateView() has returned, but before any saved
     * state has been restored in to the view.
     */
    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        Log.i(DTAG, "onViewCreated()");

        // Get context
        final Context ctx = requireContext();

        // Get models
        final ViewModelProvider provider = new ViewModelProvider(requireActivity());
        final ShavingSession shavingSession = provider.get(ShavingSession.class);

        // Serve the action bar
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        final Menu menu = toolbar.getMenu();

        // On a reused view the toolbar menu is already inflated. Inflating again would duplicate
        // its items, so only an empty menu is filled.
        if ((menu == null) || (menu.size() == 0)) {
            // Inflate action bar
            toolbar.inflateMenu(R.menu.user_info);
        }
        toolbar.setTitle(R.string.SHAVER_USER_INFO);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_toolbar);
        toolbar.setNavigationOnClickListener((View v) -> {
            Navigation.findNavController(v).popBackStack();
        });
        toolbar.setOnMenuItemClickListener(mToolbarItemClickListener);

        // Get views
        mUserIdentifier = view.findViewById(R.id.user_info_identifier_value);
        mUserCategory = view.findViewById(R.id.user_info_category_value);
        mUserShavesCount = view.findViewById(R.id.user_info_shaves_value);
        mUserShaverHeadBladesCount = view.findViewById(R.id.user_info_squad_blades_number_text);

        mInfoDataContainer = view.findViewById(R.id.user_info_container);
        mInfoDataSquad = mInfoDataContainer.findViewById(R.id.user_info_squad_root);
        mUserShaverHeadImage = mInfoDataContainer.findViewById(R.id.user_info_squad_blades_image);
        mInfoDataPanelist = mInfoDataContainer.findViewById(R.id.user_info_panelist_root);

        // Bind QRCODE
        final QrCodeContent qrCode = shavingSession.getQrCode();
        // Both the squad and panelist sections are filled in every case. bindLayout then decides
        // which one is shown.
        bindQrCodeInfo(qrCode);

        // Bind info panel layout
        bindLayout(qrCode);

        // Get the hyperlink text
        final String text = ctx.getString(R.string.SHAVER_INCORRECT_USER_INFO_HYPERLINK);
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(text);

        // Apply spans
        final URLSpan urlSpan = new URLSpan("#");
        int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        // The span covers the whole text, from 0 to length. The exclusive flags keep text inserted
        // at either end outside it.
        sb.setSpan(urlSpan, 0, sb.length(), flags);

        // Prepare help button
        final TextView help = view.findViewById(R.id.user_info_help_abort);
        // The "#" span only styles the text as a link. No movement method is set, so taps reach
        // mOnClickListener rather than the URL.
        help.setText(sb, TextView.BufferType.SPANNABLE);
        help.setOnClickListener(mOnClickListener);

        // Prepare next button
        final View next = view.findViewById(R.id.user_info_next_btn);
        next.setOnClickListener(mOnClickListener);
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(DTAG, "onResume()");

        // Keep screen on when browsing user information
        keepScreenStateOn();
    }

    /**
     * Called when the fragment is no longer in use. This is called after onStop()
     * and before onDetach().
     */
    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");

        // Release keep on when switching to the next fragment
        releaseScreenStateOn();

        // The screen-on state set in onResume is released only here, not on pause. It therefore
        // lasts until this fragment is destroyed.
        super.onDestroy();
    }

    /**
     * Bind the correct layout according to the QR Code result.
     *
     * @param content the QR Code content.
     */
    private void bindLayout(QrCodeContent content) {
        // A missing QR code is treated like a panelist and shows the panelist section.
        if ((content != null) && content.isForUserSquad()) {
            // Display SquadUser Info
            mInfoDataSquad.bringToFront();
            // bringToFront only reorders the children. requestLayout and invalidate make the
            // container lay out and redraw in the new order.
            mInfoDataContainer.requestLayout();
            mInfoDataContainer.invalidate();

            // INVISIBLE rather than GONE keeps both sections' space reserved, so the container
            // size does not change between layouts.
            mInfoDataPanelist.setVisibility(View.INVISIBLE);
            mInfoDataSquad.setVisibility(View.VISIBLE);
        } else {
            // Display Panelist Info
            mInfoDataPanelist.bringToFront();
            mInfoDataContainer.requestLayout();
            mInfoDataContainer.invalidate();

            mInfoDataSquad.setVisibility(View.INVISIBLE);
            mInfoDataPanelist.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bind the Qrcode information.
     *
     * @param content the Qrcode information.
     */
    private void bindQrCodeInfo(QrCodeContent content) {
        final int bladesNrImageId, bladesNrTextId;
        final String shavesCount, category, identifier;

        // Without a QR code, every view gets a placeholder so none keeps a value from an earlier
        // binding. The shaves count is "0" in both branches.
        if (content == null) {
            bladesNrImageId = R.drawable.empty;
            bladesNrTextId = R.string.APPKIT_EMPTY;
            category = identifier = "";
            shavesCount = String.valueOf(0);
        } else {
            bladesNrImageId = content.getBladesNrImageRes();
            bladesNrTextId = content.getBladesNrTextRes();
            category = content.getUserCategory();
            identifier = content.getUserId();
            shavesCount = String.valueOf(0);
        }
        // User Panelist Info
        mUserIdentifier.setText(identifier);
        mUserCategory.setText(category);
        mUserShavesCount.setText(shavesCount);
        // User Squad Info
        mUserShaverHeadImage.setImageResource(bladesNrImageId);
        mUserShaverHeadBladesCount.setText(bladesNrTextId);
    }


    /**
     * Start the shaver session.
     */
    private void onStartSession() {
        Log.i(DTAG, "Request to start session...");

        final Context ctx = mView.getContext();

        // Check network connection
        if (mNetworkController.networkAvailable() == false) {
            // Without a network the user stays on this page with a toast. Pairing is reached only
            // when a network is available.
            UIUtil.showToastNoNetwork(ctx);
        } else {
            Navigation.findNavController(mView).navigate(R.id.UIShaverPairing);
        }
    }
}
