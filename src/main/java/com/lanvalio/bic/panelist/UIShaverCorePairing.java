package com.lanvalio.bic.panelist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Optional;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.view.HorizontalDividerItemDecoration;
import com.lanvalio.bic.panelist.bluetooth.ShaverDeviceWrapper;
import com.lanvalio.bic.panelist.bluetooth.ShaverDevices;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.bic.panelist.view.ShaverDeviceAdapter;
import com.lanvalio.bic.panelist.view.ShaverDeviceEntryListener;
import com.lanvalio.ble.bic.ShaverBlinkParams;
import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles the pairing process of a shaver(or a shaver base), to notify user if the pairing
 * has worked or not.
 *
 * To pair we need to connect and then send time.
 */
public abstract class UIShaverCorePairing extends UIShaverBle {

    /** The command parameters used to blink the shaver(base). */
    private static final ShaverBlinkParams mBlinkParams = ShaverBlinkParams.builder().withRed(false)
            .withGreen(false)
            .withBlue(true)
            .withDuration(15).build();

    /** Current shaving session shared between all screens. */
    private ShavingSession mSession = null;

    /**
     * The list of shaver(s) discovered. An optional instance of ShaverDeviceWrapper contains the
     * blinking information if any.
     */
    private final ShaverDevices mShavers = new ShaverDevices(getSettings().isShaver());

    /** Kept so that the view is inflated only once. */
    private View mView = null;

    /**
     * The object that will notify us of the user interactions on shaver displayed item. This is
     * use for both pairing and blinking shaver.
     */
    private final ShaverDeviceEntryListener mShaverDeviceListener = new ShaverDeviceEntryListener() {
        // The returned value reports whether the blink was started or requested. It is false when
        // Bluetooth is off.
        @Override
        public boolean onBlink(final View view, final ShaverDeviceWrapper shaver) {
            return onShaverBlink(shaver);
        }

        @Override
        public void onSelected(final View view, final ShaverDeviceWrapper shaver) {
            onShaverSelected(shaver);
        }
    };

    /** The adapter used for listing shaver inflating and controlling shaver(s) item layouts. */
    private ShaverDeviceAdapter mShaverAdapter = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inheritance are confusing keep track of the real callback.
        Log.i(getDTag(), "onCreate()");

        // Get a reference to the shaver object to be used through the whole sequence.
        setAutoReconnect(true);
        // The session is activity-scoped, so the selected shaver or base stays visible to the
        // following screens.
        mSession = new ViewModelProvider(requireActivity()).get(ShavingSession.class);
    }

    @Override public View onCreateView(@Nonnull final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // Inheritance are confusing keep track of the real callback.
        Log.i(getDTag(), "onCreateView()");

        // Reusing the inflated view keeps the list and its adapter state across back navigation.
        if (mView != null) {
            return mView;
        }
        mView = inflater.inflate(getMainLayout(), container, false);

        // Adjust the layout for the status-bar.
        offsetStatusBar(mView.findViewById(getToolbarId()));

        return mView;
    }

    @Override public void onViewCreated(@Nonnull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Context to interact with the system.
        final Context context = view.getContext();

        // Keep track of the view creation.
        Log.i(getTag(), "onViewCreated()");

        // Load the toolbar layout.
        final Toolbar toolbar = view.findViewById(getToolbarId());
        // The toolbar is set up on every onViewCreated. Only the list setup below is skipped on
        // reuse.
        toolbar.inflateMenu(com.lanvalio.appkit.R.menu.empty);
        toolbar.setTitle(getDiscoveringTitleRes());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Navigation.findNavController(view).popBackStack();
            }
        });

        // If we already loaded shavers we keep the adapter.
        if (mShaverAdapter != null) {
            // The reused view already holds this adapter and its divider. Going on would add a
            // second decoration.
            return;
        }

        // Configures the adapter with the list of found shaver(s).
        mShaverAdapter =  new ShaverDeviceAdapter(mShavers, mShaverDeviceListener);

        // Display the recycle-view configured to show list of shaver(s).
        final RecyclerView recyclerView = view.findViewById(getRecyclerViewId());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(mShaverAdapter);

        // Display an horizontal separator between shaver(s) entry.
        final HorizontalDividerItemDecoration decoration =
                new HorizontalDividerItemDecoration.Builder(context).margin(0, 0).build();
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * Called when a shaver is discovered.
     *
     * @param device The discovered shaver device.
     * @return Indicates if the event has been handled.
     */
    @Override
    boolean onShaverDiscovered(final BleDevice device) {
        Log.i(getDTag(), "Discovered " + device);

        // If the shaver has not been added then we add it.
        if (mShavers.add(device)) {
            mShaverAdapter.notifyItemInserted(device);
        }

        // If the discovering is displayed then hide it now.
        if (hasDiscoveringExpanded()) {
            // The first discovered shaver replaces the discovering overlay with the list.
            hideDiscovering();
        }
        return true;
    }

    /**
     * Called when the connection failed. If the shaver in use is still connecting, its pairing
     * and/or blinking is stopped.
     *
     * @param device Disconnected shaver.
     */
    @Override
    void onShaverConnectionFailed(final BleDevice device) {
        // Search for the disconnected shaver.
        Optional<ShaverDeviceWrapper> foundShaver = mShavers.get(device);

        // The shaver must be in the list.
        if (!foundShaver.isPresent()) {
            Log.w(getDTag(), "Connection failed on unknown " + device);
            return;
        }

        // If we are not connecting to the given shaver, we just ignore the event.
        final ShaverDeviceWrapper shaver = foundShaver.get().updateFrom(device);
        // Only events for the shaver selected in the session slot matching isShaver() are handled.
        // With no selection, equals(null) is false and the event is ignored.
        if (!shaver.equals(getShaver())) {
            Log.w(getDTag(), "Received connection failed on not in use " + shaver);
            return;
        }

        // If the shaver is paired, we just ignore the disconnection.
        if (shaver.isPaired()) {
            Log.i(getDTag(), "Connection failed on paired " + shaver);
            return;
        }

        // If we were pairing with the shaver, we have to stop pairing with it.
        if (shaver.hasPairingConnecting()) {
            // onShaverSelected sets both blink-connecting and pairing-connecting, so a failed
            // pairing connection ends both.
            shaver.setPairingIdle().setBlinkEnded();
            mShaverAdapter.notifyItemChanged(shaver);
            return;
        }

        // If we were connecting to blink the shaver we just stop blinking.
        if (shaver.hasBlinkConnecting()) {
            shaver.setBlinkEnded();
            mShaverAdapter.notifyItemChanged(shaver);
            return;
        }

        // Displays a warning, no action taken for an unknown event.
        Log.w(getDTag(), "Unhandled connection failed event on " + shaver);
    }

    /**
     * Called when the shaver(or shaver base) is connected. We deal with combinations of the
     * blink-connecting and pairing-connecting states.
     *
     * @param device The connected shaver.
     */
    @Override
    void onShaverConnected(final BleDevice device) {
        // Search for the connected shaver.
        Optional<ShaverDeviceWrapper> foundShaver = mShavers.get(device);

        // The shaver must be in the list.
        if (!foundShaver.isPresent()) {
            Log.w(getDTag(), "Connected on unknown " + device);
            return;
        }

        // If we are not connecting to the given shaver, we just ignore the event.
        final ShaverDeviceWrapper shaver = foundShaver.get().updateFrom(device);
        if (!shaver.equals(getShaver())) {
            Log.w(getDTag(), "Received connected on not in use " + shaver);
            return;
        }

        // Deals with cases of blinking only or pairing (includes blinking).
        if (shaver.isPaired()) {
            Log.i(getDTag(), "Connected to paired " + shaver);
            if (shaver.hasBlinkConnecting()) {
                sendBlink(shaver, mBlinkParams);
            }
        } else if (shaver.hasPairingConnecting()) {
            // Pairing takes precedence over blinking. The blink-connecting flag set alongside it
            // stays until notifyShaverPaired ends it.
            startShaverPairing(shaver);
        } else if (shaver.hasBlinkConnecting()) {
            sendBlink(shaver, mBlinkParams);

        // Displays a warning, no action taken for an unknown event.
        } else {
            Log.w(getDTag(), "Unhandled connected event on " + shaver);
        }
    }

    /**
     * Mark the pairing as done and update the state and UI.
     *
     * @param device The shaver for which we got the time sent.
     */
    @Override
    final void onShaverTimeSent(final BleDevice device) {
        // Search for the connected shaver.
        Optional<ShaverDeviceWrapper> foundShaver = mShavers.get(device);

        // The shaver must be in the list.
        if (!foundShaver.isPresent()) {
            Log.w(getDTag(), "Time sent on unknown device " + device);
            return;
        }

        // If we are not connecting to the given shaver, we just ignore the event.
        final ShaverDeviceWrapper shaver = foundShaver.get();
        if (!shaver.equals(getShaver())) {
            Log.w(getDTag(), "Received time sent on not in use " + shaver);
            return;
        }

        // Notify about the pairing.
        Log.i(getDTag(), "Time sent to " + shaver);
        // Sending the time is what completes pairing. The view is passed through to the subclass
        // hook.
        notifyShaverPaired(mView, shaver);
    }

    /**
     * If we failed to send the time to the shaver, the shaver in use is reset and unselected, so
     * that its entry is selectable again.
     *
     * @param device The failed shaver.
     */
    @Override
    final void onShaverTimeFailed(final BleDevice device) {
        // Search for the connected shaver.
        Optional<ShaverDeviceWrapper> foundShaver = mShavers.get(device);

        // The shaver must be in the list.
        if (!foundShaver.isPresent()) {
            Log.w(getDTag(), "Time failed on unknown device " + device);
            return;
        }

        // If we are not connecting to the given shaver, we just ignore the event.
        final ShaverDeviceWrapper shaver = foundShaver.get();
        if (!shaver.equals(getShaver())) {
            Log.w(getDTag(), "Received time failed on not in use " + shaver);
            return;
        }

        // We failed to set time:
        // - the pairing is marked as idle
        // - no shaver selected.
        Log.i(getDTag(), "Failed to sent time to " + shaver);
        // Reset must run while the failed shaver is still in the session, because
        // resetPreviousShaver reads it. Clearing afterwards makes the entry selectable again.
        resetPreviousShaver();
        setShaver(null);
    }

    /**
     * Mark the given shaver as now blinking and update its entry in the adapter.
     *
     * @param device The shaver that started blinking.
     */
    @Override
    void onShaverBlinkStarted(final BleDevice device) {
        // Search for the connected shaver.
        Optional<ShaverDeviceWrapper> foundShaver = mShavers.get(device);

        // The shaver must be in the list.
        if (!foundShaver.isPresent()) {
            Log.w(getDTag(), "Blinking start on unknown device " + device);
            return;
        }

        // Mark the shaver as blinking and refresh its entry.
        final ShaverDeviceWrapper shaver = foundShaver.get().setBlinkStarted();
        Log.i(getDTag(), "Blinking started for " + shaver);
        mShaverAdapter.notifyItemChanged(shaver);
    }

    /**
     * Called when we have finished blinking to stop displaying on progress-bar.
     *
     * @param device The shaver that finished blinking.
     */
    @Override
    void onShaverBlinkEnded(final BleDevice device) {
        // Search for the connected shaver.
        Optional<ShaverDeviceWrapper> foundShaver = mShavers.get(device);

        // The shaver must be in the list.
        if (!foundShaver.isPresent()) {
            Log.w(getDTag(), "Blinking ended on unknown device " + device);
            return;
        }

        // Mark the blinking as ended and refresh the shaver entry.
        final ShaverDeviceWrapper shaver = foundShaver.get().setBlinkEnded();
        Log.i(getDTag(), "Blinking ended for " + shaver);
        mShaverAdapter.notifyItemChanged(shaver);
    }

    /**
     * Launch pairing only if not already pairing it, in that case do nothing.
     *
     * @param shaver The shaver for which we started pairing.
     */
    private void onShaverSelected(final ShaverDeviceWrapper shaver) {
        // If already pairing we do nothing on the controller side.
        if (shaver.hasPairingConnecting()) {
            // Repeated taps while the connection is pending do nothing, so no extra connection is
            // opened.
            Log.i(getDTag(), "Already Pairing with " + shaver);
            return;
        }

        Log.i(getDTag(), "Pairing with " + shaver);
        final String pairingShaverAddress = shaver.getAddress();

        // Before selecting the device, we reset any ongoing shaver.
        resetPreviousShaver();
        setShaver(shaver);

        // If the shaver is already connected, then we set the time to start pairing else we open
        // connections.
        if (isConnected(pairingShaverAddress)) {
            // Already connected: the time is sent at once and no connecting flags are set.
            startShaverPairing(shaver);
            return;
        }

        // Mark the shaver as connecting, then open the connections.
        shaver.setBlinkConnecting().setPairingConnecting();
        mShaverAdapter.notifyItemChanged(shaver);
        // The target address must be set before openConnections, which connects to it.
        setMacAddress(pairingShaverAddress);
        openConnections();
    }

    /**
     * To blink a shaver we have to connect and send the command.
     *
     * @param shaver The shaver to start blinking.
     * @return True blinking has started, else false.
     */
    private boolean onShaverBlink(final ShaverDeviceWrapper shaver) {
        Log.i(getDTag(), "Request to blink " + shaver);

        // If the bluetooth is off we know that we can't start blinking.
        if (!BleManager.isBTEnabled()) {
            // Returns false before touching the session, so the current selection is kept.
            return false;
        }

        // Before selecting the device, we reset any ongoing shaver.
        resetPreviousShaver();
        setShaver(shaver);

        boolean blinking;

        // If the shaver is already connected, then we send the blink command else we open
        // connections.
        if (isConnected(shaver)) {
            blinking = sendBlink(shaver, mBlinkParams);
            if (blinking) {
                shaver.setBlinkStarted();
            }
        } else {
            setMacAddress(shaver.getAddress());
            openConnections();
            shaver.setBlinkConnecting();
            // True here only means the blink was requested. The command is sent from
            // onShaverConnected once the connection is up.
            blinking = true;
        }
        return blinking;
    }

    /**
     * Sends the time to the shaver(or shaver base) to complete the pairing.
     *
     * @param shaver The shaver selected for the pairing.
     */
    private void startShaverPairing(final ShaverDeviceWrapper shaver) {
        sendTime(shaver);
    }

    /**
     * Mark the shaver as paired, update its entry and notify the pairing.
     */
    private void notifyShaverPaired(final View view, final ShaverDeviceWrapper shaver) {
        // Stop the discovering.
        stopDiscover();

        // Mark the blinking as ended and the pairing as done.
        shaver.setBlinkEnded().setPairingDone();
        mShaverAdapter.notifyItemChanged(shaver);

        // Call the displaying of success pairing.
        onShaverPaired(view, shaver);
    }

    /**
     * Before selecting a shaver, we reset the previous blinking or blink-connecting device (if
     * any) to IDLE state.
     */
    private void resetPreviousShaver() {
        final ShaverDeviceWrapper shaver = getShaver();
        if (shaver == null) {
            return;
        }
        // A shaver being paired also has blink-connecting set, so this branch resets it and closes
        // its connection too.
        if (shaver.hasBlinkConnecting() || shaver.hasBlinkStarted()) {
            shaver.setBlinkEnded().setPairingIdle();
            mShaverAdapter.notifyItemChanged(shaver);
            closeConnection(shaver);
        }
    }

    /**
     * Sets the given shaver in the current shaver session; the call must depend on the type of
     * shaver.
     *
     * @param shaver The shaver to be set in the current session, or null to clear it.
     */
    private void setShaver(@Nullable final ShaverDeviceWrapper shaver) {
        // getShaver uses the same isShaver() test. The two must stay in step, or the in-use checks
        // in the event handlers would compare against the wrong slot.
        if (getSettings().isShaver()) {
            mSession.setShaver(shaver);
        } else {
            mSession.setShaverBase(shaver);
        }
    }

    /**
     * Gets the shaver of the current session; the correct object is called regarding the type
     * of shaver.
     *
     * @return The shaver in the session.
     */
    private ShaverDeviceWrapper getShaver() {
        if (getSettings().isShaver()) {
            return mSession.getShaver();
        } else {
            return mSession.getShaverBase();
        }
    }

    /**
     * Tag used in this class's log lines.
     */
    abstract String getDTag();

    abstract int getToolbarId();

    abstract int getMainLayout();

    abstract int getRecyclerViewId();

    /**
     * Called after the time was sent and the entry was marked paired.
     */
    abstract void onShaverPaired(View view, ShaverDeviceWrapper shaver);

    /** The shaver session where the paired shaver(base) should be stored. */
    final ShavingSession getShavingSession() {
        return mSession;
    }
}
