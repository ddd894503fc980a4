/*
 * Shows the shaver-head choice screen and records the user's answer in the ShavingSession view
 * model, which is shared across the activity. onCreate gets the session and installs a back
 * handler that closes the whole activity. onCreateView inflates the binding. onViewCreated then
 * fills in the toolbar, titles, privacy link and button listeners. A tap on either button sets the
 * session's head state, and the toolbar's settings item navigates to the settings screen.
 */
package com.lanvalio.bic.panelist

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.lanvalio.appkit.core.Log
import com.lanvalio.appkit.UIBase
import com.lanvalio.bic.panelist.databinding.CartridgeChoosingBinding
import com.lanvalio.bic.panelist.model.ShaverHeadState
import com.lanvalio.bic.panelist.model.ShavingSession

class UIShaverCartridgeChoose : UIBase() {

    private var _ui: CartridgeChoosingBinding? = null
    private val ui get() = _ui!!

    private var mView: View? = null

    companion object {
        private const val DTAG = "UIShaverCartridgeChoose"
    }

    // Shaving session.
    private var mSession: ShavingSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.i(DTAG, "onCreate()")

        // The provider is scoped to the activity, so every fragment of that activity that asks for
        // ShavingSession gets this same instance.
        mSession = ViewModelProvider(requireActivity()).get(ShavingSession::class.java)

        // The callback is tied to this fragment's lifecycle, so it handles Back only while the
        // fragment is started, and it finishes the activity instead of popping the navigation back
        // stack.
        requireActivity().onBackPressedDispatcher.addCallback(this, mBackPressedCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(DTAG, "onCreateView()")

        _ui = CartridgeChoosingBinding.inflate(inflater, container, false)
        mView = ui.root

        val toolbar = ui.toolbar
        offsetStatusBar(toolbar)
        return mView
    }

    private val mBackPressedCallback: OnBackPressedCallback by lazy {
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                requireActivity().finish()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        Log.i(DTAG, "onViewCreated()")
        super.onViewCreated(view, savedInstanceState)

        val context = requireContext()

        // The menu is inflated only when the toolbar has no items, so its entries are never added
        // twice.
        if (ui.toolbar.menu.size() == 0)
            ui.toolbar.inflateMenu(R.menu.user_info)
        ui.toolbar.title = ""
        ui.toolbar.setOnMenuItemClickListener(mToolbarItemClickListener)


        // A colon is appended to the string resource, so a title "X" is shown as "X:".
        ui.title.text = String.format("%s:", context.getString(R.string.SHAVER_HEADS_TITLE))
        // An anchor is built with the policy URL as its href and the policy label as its text;
        // fromHtml turns it into styled text carrying a URL span.
        ui.privacyText.text = Html.fromHtml(
            String.format(
                "<a href=\"%s\">%s</a>",
                context.getString(R.string.PRIVACY_POLICY_URL),
                context.getString(R.string.PRIVACY_POLICY)
            )
        )
        // Without this movement method the link span is drawn but taps on it do nothing.
        ui.privacyText.movementMethod = LinkMovementMethod.getInstance()
        ui.contactSupportTitle.text = String.format("%s:", context.getString(R.string.SHAVER_HEADS_CONTACT))
        ui.btnNewCartridge.setOnClickListener(mOnClickListener)
        ui.btnCurrentCartridge.setOnClickListener(mOnClickListener)
    }

    /**
     * Returning true marks every item as handled, including IDs not matched here; mView must
     * already be set by onCreateView for the navigation call.
     */
    private val mToolbarItemClickListener = Toolbar.OnMenuItemClickListener {
        when (it.itemId) {
            R.id.action_settings -> Navigation.findNavController(mView!!).navigate(R.id.UISettingsMain)
        }
        true
    }

    override fun onResume() {
        super.onResume()

        Log.i(DTAG, "onResume()")
    }

    override fun onDestroy() {

        Log.i(DTAG, "onDestroy()")
        super.onDestroy()
    }

    /**
     * One listener serves both buttons and picks the action by view ID, so clicks from any other
     * view are ignored.
     */
    private val mOnClickListener = View.OnClickListener { view ->
        when (view?.id) {
            R.id.btnNewCartridge -> onHeadNew()
            R.id.btnCurrentCartridge -> onHeadCurrent()
        }
    }

    private fun onHeadNew() {
        Log.i(DTAG, "Request to use new head...")
        // The safe call makes this a no-op if the session was not obtained in onCreate.
        mSession?.setShaverHeadState(ShaverHeadState.SHAVER_HEAD_NEW)
    }

    private fun onHeadCurrent() {
        Log.i(DTAG, "Request to use current head...")
        mSession?.setShaverHeadState(ShaverHeadState.SHAVER_HEAD_CURRENT)
    }
}
