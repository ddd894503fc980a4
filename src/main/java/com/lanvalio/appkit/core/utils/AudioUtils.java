package com.lanvalio.appkit.core.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;

import com.lanvalio.appkit.core.GenericEventDispatcher;
import com.lanvalio.appkit.core.GenericEventListener;
import com.lanvalio.appkit.core.Log;

import java.io.IOException;

/**
 * Public interface of the Phone Audio Manager. It interacts internally with an {@link AudioManager}
 * and a {@link HandlerThread} to achieve asynchronous audio manager requests.
 */
public final class AudioUtils {

    /**
     * Debugging Tag.
     */
    private static final String DTAG = "PhoneAudioManager";

    /**
     * Vibrator pattern for incoming/ringing.
     */
    private static final long[] mVibratorPattern = { 0, 1L * 1000, 1L * 1000 };

    /**
     * Vibrator pattern for once.
     */
    private static final long[] mVibratorOncePattern = { 0, 100, 100, 100 };

    /**
     * Media player handling ring tones.
     */
    private static final MediaPlayer mMediaPlayer = new MediaPlayer();

    /**
     * Whether the BlueTooth headset has been requested ON. Reset when the normal audio mode is
     * restored.
     */
    private static boolean wantBlueToothHeadsetOn = false;

    /**
     * Event dispatcher.
     */
    private static final PhoneAudioEventDispatcher mPhoneAudioEventDispatcher = new PhoneAudioEventDispatcher();

    /**
     * Context used to get handle on {@link AudioManager}.
     */
    private final Context mContext;

    /**
     * Android audio manager.
     */
    private final AudioManager mAudioManager;

    /**
     * Flag stating if BlueTooth SCO is connected (hence headset) or not.
     */
    private boolean isBlueToothSCOConnected = false;

    /**
     * Handler acting as Audio Manager command handler.
     */
    private final AudioManagerCmdHandler mAudioManagerCmdHandler;

    /**
     * BlueTooth headset profile proxy.
     */
    private BluetoothHeadset mBlueToothHeadset = null;

    /**
     * Default BlueTooth adapter.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Created lazily by getInstance and never cleared, so the first context passed fixes the
     * application context, command thread and Bluetooth receivers for the life of the process.
     */
    private static AudioUtils instance;

    /**
     * Singleton access.
     *
     * @param context
     *         for operations.
     * @return single instance of the {@link AudioUtils}.
     */
    public static synchronized AudioUtils getInstance(Context context) {
        // The method lock makes the check-then-create atomic, so concurrent first calls build one
        // instance and start one command thread.
        if (instance == null) {
            instance = new AudioUtils(context);
        }
        return instance;
    }

    /**
     * Class provides audio managed phone events.
     */
    public interface PhoneAudioEventListener extends GenericEventListener {
        /**
         * CallBack invoked once a BlueTooth headset has been connected to the phone.
         */
        void onBlueToothHeadsetConnected();

        /**
         * CallBack invoked once a BlueTooth headset has been disconnected.
         */
        void onBlueToothHeadsetDisconnected();
    }

    /**
     * Register Phone event listener.
     *
     * @param listener
     *         the listener to register from audio managed phone event.
     */
    public static void registerAudioEventListener(PhoneAudioEventListener listener) {
        Log.i(DTAG, "Request to register Audio event listener " + listener);
        mPhoneAudioEventDispatcher.register(listener);
    }

    /**
     * Unregister Phone event listener.
     *
     * @param listener
     *         the listener to unregister from audio managed phone event.
     */
    public static void unregisterAudioEventListener(PhoneAudioEventListener listener) {
        Log.i(DTAG, "Request to unregister Audio event listener " + listener);
        mPhoneAudioEventDispatcher.unregister(listener);
    }

    /**
     * Request to make the vibrator vibrate once shortly (like message received for instance).
     */
    public void vibrateOnce() {
        Log.i(DTAG, "Request to vibrate once...");
        // Vibration, tones and mode changes are queued to the command thread and run there in the
        // order sent; this method returns before anything happens.
        mAudioManagerCmdHandler.sendEmptyMessage(AudioManagerCmdHandler.CMD_START_VIBRATE_ONCE);
    }

    /**
     * Request to start Ringing (not dialing or ring back) for an incoming phone call.
     *
     * @param tone
     *         the ring tone that will be played.
     * @param vibrate
     *         true if the vibrator should vibrate.
     */
    public void startRinging(String tone, boolean vibrate) {
        Log.i(DTAG, "Request to start Ringing...");
        // The tone only sounds when the ringer mode is normal; see onStartRingingTone.
        mAudioManagerCmdHandler.postStartRingingTone(tone, vibrate);
    }

    /**
     * Request to start RingBack (not ringing, not dialing).
     */
    public void startRingBack(String tone) {
        Log.i(DTAG, "Request to start Ring Back...");
        mAudioManagerCmdHandler.postStartRingBackTone(tone);
    }

    /**
     * Request to play the termination tone.
     */
    public void startTerminatedTone(String tone) {
        Log.i(DTAG, "Request to start terminated...");
        mAudioManagerCmdHandler.postStartTerminateTone(tone);
    }

    /**
     * Request to stop current audio tone and or vibrator ring during ringing phase.
     */
    public void stopRinging() {
        Log.i(DTAG, "Request to Stop ringing...");
        mAudioManagerCmdHandler.sendEmptyMessage(AudioManagerCmdHandler.CMD_STOP_RINGING);
    }

    /**
     * Set the {@link AudioManager} in communication audio mode, un-muted Mic.<br>
     * <i>NB: should be called once user answers the phone</i>.
     */
    public void setInCallAudioMode() {
        Log.i(DTAG, "Request to set in CALL Audio Mode");
        mAudioManagerCmdHandler.sendEmptyMessage(AudioManagerCmdHandler.CMD_MODE_INCALL);
    }

    /**
     * Restore system audio mode to normal, turn the speaker off and stop Bluetooth SCO.<br>
     * <i>NB: You should call this method once a phone call is terminated or even once misc audio
     * is done.</i>
     */
    public void setNormalAudioMode() {
        Log.i(DTAG, "Request to set normal Audio Mode");
        mAudioManagerCmdHandler.sendEmptyMessage(AudioManagerCmdHandler.CMD_MODE_NORMAL);
    }

    /**
     * Manage speaker on/off.
     *
     * @param on
     *         true to set the speaker ON.
     */
    public void setSpeakerPhoneOn(boolean on) {
        Log.i(DTAG, "set speaker on: " + on);
        // Runs directly on the caller's thread, not through the command queue, so it is not
        // ordered with pending commands; a later CMD_MODE_NORMAL turns the speaker off again.
        mAudioManager.setSpeakerphoneOn(on);
    }

    /**
     * Checks whether speaker is on / off.
     *
     * @return true if on / false if off.
     */
    public boolean speakerPhoneOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * Check if an external BlueTooth audio headset has been paired and can be used as audio output
     * device for audio streams.
     *
     * @return true if an audio BlueTooth headset is connected to the phone.
     */
    public boolean hasBlueToothHeadset() {
        Log.i(DTAG, "Request to check if BlueTooth headset available");
        // The adapter and headset proxy are only set when Bluetooth permission was available at
        // construction; otherwise this always returns false.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Log.i(DTAG, "BlueTooth not available or disabled");
            return false;
        }
        if (mBlueToothHeadset == null) {
            Log.i(DTAG, "No BlueTooth headset connected");
            return false;
        }
        boolean hasDevice = !mBlueToothHeadset.getConnectedDevices().isEmpty();
        // A connected headset is not enough: the device must also support SCO outside a telephony
        // call.
        hasDevice = hasDevice && mAudioManager.isBluetoothScoAvailableOffCall();
        Log.i(DTAG, "BlueTooTh headset available: " + hasDevice);
        return hasDevice;
    }

    /**
     * Called to manage BlueTooth headset audio output for the phone.
     *
     * @param bluetoothOn
     *         true to set the BlueTooth headset ON, if possible.
     */
    public void setBlueToothHeadsetOn(boolean bluetoothOn) {
        Log.i(DTAG, "Request to set BlueTooth headset to ON: " + bluetoothOn);
        // Kept even when SCO cannot start yet, so the SCO receiver can switch routing to the
        // headset once the link comes up.
        wantBlueToothHeadsetOn = bluetoothOn;
        // Update BlueTooth SCO if needed.
        if (bluetoothOn != isBlueToothSCOConnected) {
            if (bluetoothOn && hasBlueToothHeadset()) {
                Log.i(DTAG, "Starting BlueTooth SCO");
                // The link comes up asynchronously; BlueToothSCOReceiver learns of it later and
                // then switches SCO routing on.
                mAudioManager.startBluetoothSco();
            } else {
                // Reached both for an off request and for an on request without a usable headset.
                Log.i(DTAG, "Stopping BlueTooth SCO");
                mAudioManager.stopBluetoothSco();
            }
        } else if (bluetoothOn && !mAudioManager.isBluetoothScoOn()) {
            // The SCO link is already up but routing is off, so only routing needs switching, not
            // a new link.
            Log.i(DTAG, "Setting BlueTooth SCO ON");
            mAudioManager.setBluetoothScoOn(true);
        }
    }

    /**
     * Check if a BlueTooth headset is currently used a phone audio output.
     *
     * @return true if a BlueTooth headset is currently on.
     */
    public boolean isBlueToothHeadsetOn() { return isBlueToothSCOConnected; }

    /**
     * Create the PhoneAudioManager.
     *
     * @param context
     *         from which application context will be retrieved.
     */
    private AudioUtils(Context context) {
        Log.i(DTAG, "Initializing...");

        // Must be assigned before hasBluetoothGranted and initBluetooth, which both read mContext.
        // The application context keeps the singleton from holding on to an activity.
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Without permission the adapter, headset proxy and SCO receiver stay unset, so every
        // Bluetooth check reports false.
        if (hasBluetoothGranted()) {
            // Initializes the BlueTooth
            initBluetooth();
        }

        // Create a thread with background priority to deal with audio manager commands handling.
        HandlerThread cmdHandlerThread = new HandlerThread(DTAG, Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which waits until the looper exists.
        cmdHandlerThread.start();
        // The raw context is passed; the handler takes the application context itself.
        mAudioManagerCmdHandler = new AudioManagerCmdHandler(context, mAudioManager, cmdHandlerThread.getLooper());

        // Report some debug information.
        Log.i(DTAG, "------ Audio device specs ------");
        Log.i(DTAG, "Samples Rate : " + mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        Log.i(DTAG, "Native buff  : " + mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        Log.i(DTAG, "AEC available: " + AcousticEchoCanceler.isAvailable());
        Log.i(DTAG, "AGC available: " + AutomaticGainControl.isAvailable());
        Log.i(DTAG, "NS available : " + NoiseSuppressor.isAvailable());
        boolean hasLowLatencyFeature = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        Log.i(DTAG, "Low latency supported: " + hasLowLatencyFeature);
        // Reflects the sticky SCO broadcast read in initBluetooth; false when Bluetooth was not
        // initialised.
        Log.i(DTAG, "BlueTooth SCO        : " + isBlueToothSCOConnected);
        Log.i(DTAG, "Bluetooth supported  : " + (mBluetoothAdapter != null));
        Log.i(DTAG, "------ End audio device specs ------");
    }

    /**
     * Called to handle the BlueTooth SCO state.
     */
    private final BroadcastReceiver BlueToothSCOReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in initBluetooth. Field initializers run before the constructor body, so
            // this object already exists when registration happens.
            Log.i(DTAG, "New BlueTooth SCO event received");
            // Check if the SCO is now connected.
            isBlueToothSCOConnected = isSCOConnected(intent);
            Log.i(DTAG, "BlueTooth SCO connected: " + isBlueToothSCOConnected);

            // Routing is only switched on when a headset was requested and the link is up; a link
            // coming up after setNormalAudioMode leaves routing alone.
            boolean wantSCO = wantBlueToothHeadsetOn && isBlueToothSCOConnected;
            if (wantSCO) {
                Log.i(DTAG, "Setting BlueTooth SCO to ON");
                mAudioManager.setBluetoothScoOn(true);
            }
            // Dispatch event.
            // Posts connected when SCO is up and wanted, and disconnected otherwise, including a
            // link that is up but was not requested.
            mPhoneAudioEventDispatcher.postEvent(wantSCO
                    ? PhoneAudioEventDispatcher.BLUETOOTH_HEADSET_CONNECTED
                    : PhoneAudioEventDispatcher.BLUETOOTH_HEADSET_DISCONNECTED);
        }
    };

    /**
     * Check if SCO is now connected from event received from its handler.
     *
     * @param intent
     *         from which SCO status will be retrieved.
     * @return true if SCO is connected after event.
     */
    private static boolean isSCOConnected(Intent intent) {
        // Null also covers registration when no sticky SCO broadcast exists yet.
        if (intent == null) {
            Log.i(DTAG, "Null intent received on BlueTooth SCO");
            return false;
        }
        String action = intent.getAction();
        if (action == null) {
            Log.i(DTAG, "Null action received in BlueTooTh SCO intent");
            return false;
        }
        if (!action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
            Log.i(DTAG, "Unhandled action received in SCO intent " + action);
            return false;
        }
        // A missing state extra yields -1 and counts as not connected, as does any intermediate
        // state such as connecting.
        int result = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        return result == AudioManager.SCO_AUDIO_STATE_CONNECTED;
    }

    /**
     * Listener to handle BlueTooth headset connection/disconnection.
     */
    private final BluetoothProfile.ServiceListener mBlueToothHeadsetProxy = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HEADSET) {
                Log.i(DTAG, "Ignore unhandled BlueTooth profile connection");
                return;
            }
            // Until this runs, mBlueToothHeadset stays null and hasBlueToothHeadset reports false.
            Log.i(DTAG, "BlueTooth headset Bound");
            // Record actual proxy.
            mBlueToothHeadset = (BluetoothHeadset) proxy;
            // Check if an headset is connected.
            boolean hasBTDevices = !mBlueToothHeadset.getConnectedDevices().isEmpty();
            Log.i(DTAG, "Headset Connected: " + hasBTDevices);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET) {
                Log.i(DTAG, "Ignore unhandled BlueTooth profile disconnection");
                return;
            }
            Log.i(DTAG, "BlueTooth headset unbound");
            // Dropping the proxy makes hasBlueToothHeadset return false until the profile binds
            // again.
            mBlueToothHeadset = null;
        }
    };

    /**
     * Initializes the BlueTooth related service and other parameters. Only call this method if
     * {@link #hasBluetoothGranted()} returns true.
     */
    private void initBluetooth() {
        // A runtime failure here leaves the adapter null, which skips the receiver and proxy setup
        // below.
        try {
            // Get the BlueTooth adapter.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException e) {
            Log.e(DTAG, "Exception while trying to get default Bluetooth adapter", e);
        }
        if (mBluetoothAdapter != null) {
            // Registers Receiver for BlueTooth SCO audio manager.
            Intent sticky = mContext.registerReceiver(BlueToothSCOReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            // registerReceiver returns the last sticky SCO broadcast, or null if there is none, so
            // the initial state is known without waiting for a new event.
            isBlueToothSCOConnected = isSCOConnected(sticky);
            // Establishes connection to the ServiceProxy.
            mBluetoothAdapter.getProfileProxy(mContext, mBlueToothHeadsetProxy, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Allows to verify if Bluetooth is granted.
     *
     * @return {@code Boolean} true if Bluetooth is granted. False otherwise.
     */
    private boolean hasBluetoothGranted() {
        boolean bluetoothDenied;
        // Below Android 12 (S) no runtime Bluetooth permission applies, so bluetoothDenied stays
        // false, which means granted. The codename check also covers S preview builds whose SDK_INT
        // still equals R.
        bluetoothDenied = "S".equals(Build.VERSION.CODENAME) || Build.VERSION.SDK_INT > Build.VERSION_CODES.R;
        // bluetoothDenied ends true only on S or later without BLUETOOTH_CONNECT; the method returns
        // its negation.
        bluetoothDenied = bluetoothDenied && mContext.checkPermission(Manifest.permission.BLUETOOTH_CONNECT, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED;
        Log.i(DTAG, "Bluetooth ".concat(!bluetoothDenied ? "GRANTED" : "DENIED"));
        return !bluetoothDenied;
    }

    /**
     * {@link GenericEventDispatcher} used to notify audio manager (Bluetooth headset) events to
     * listeners.
     */
    private static class PhoneAudioEventDispatcher extends GenericEventDispatcher<PhoneAudioEventListener> {
        /**
         * Event tag on BlueTooth headset connected.
         */
        private static final int BLUETOOTH_HEADSET_CONNECTED = 0;

        /**
         * Event tag on BlueTooth headset disconnected.
         */
        private static final int BLUETOOTH_HEADSET_DISCONNECTED = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BLUETOOTH_HEADSET_CONNECTED:
                    // The list lock is held while each callback runs, so callbacks should not
                    // block.
                    synchronized (mListeners) {
                        for (PhoneAudioEventListener listener : this.mListeners) {
                            Log.i(DTAG, "Notifying BlueTooth Headset connected to listener " + listener);
                            listener.onBlueToothHeadsetConnected();
                        }
                    }
                    break;

                case BLUETOOTH_HEADSET_DISCONNECTED:
                    synchronized (mListeners) {
                        for (PhoneAudioEventListener listener : this.mListeners) {
                            Log.i(DTAG, "Notifying BlueTooth Headset disconnected to listener " + listener);
                            listener.onBlueToothHeadsetDisconnected();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handler in charge of managing audio manager command and ring tones.
     */
    private static class AudioManagerCmdHandler extends Handler {
        /**
         * Command to set in call Audio Mode.
         */
        private static final int CMD_MODE_INCALL = 0;

        /**
         * Command to set normal Audio Mode.
         */
        private static final int CMD_MODE_NORMAL = 1;

        /**
         * Command to start ringing.
         */
        private static final int CMD_START_RINGING = 2;

        /**
         * Command to stop ringing.
         */
        private static final int CMD_STOP_RINGING = 3;

        /**
         * Command to start Ring Back or CallBack ringing.
         */
        private static final int CMD_START_RINGBACK = 4;

        /**
         * Command to start call termination ring tone.
         */
        private static final int CMD_START_TERMTONE = 5;

        /**
         * Command to emit vibrate once shortly.
         */
        private static final int CMD_START_VIBRATE_ONCE = 6;

        /**
         * Context used to get the vibrator, resolve tones and set media data sources.
         */
        private final Context mContext;

        /**
         * The audio manager.
         */
        private final AudioManager mAudioManager;

        /**
         * Android vibrator.
         */
        private final Vibrator mVibrator;

        /**
         * Internal handler to process asynchronous requests to the Audio Manager.
         *
         * @param context
         *         from which {@link Context#getApplicationContext()} will be retrieved.
         * @param audioManager
         *         instance to use to get audio info.
         * @param looper
         *         for messages handling.
         */
        private AudioManagerCmdHandler(Context context, AudioManager audioManager, Looper looper) {
            // Every command runs on this looper's thread, and all MediaPlayer and vibrator use
            // goes through it, so access to the shared static player is serialized.
            super(looper);
            mContext = context.getApplicationContext();
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            mAudioManager = audioManager;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_START_VIBRATE_ONCE:
                    playVibratorOnce();
                    break;

                case CMD_START_RINGING:
                    onStartRingingTone((RingParams) msg.obj);
                    break;

                case CMD_STOP_RINGING:
                    Log.i(DTAG, "Stop Ringing...");
                    // stop is only valid while playing; reset always runs, so the shared player
                    // returns to idle and accepts a new data source. This also ends ring back and
                    // termination tones, which share the player, and cancel ends the repeating
                    // ring vibration.
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                    mMediaPlayer.reset();
                    mVibrator.cancel();
                    break;

                case CMD_START_RINGBACK:
                    onStartRingBackTone((RingParams) msg.obj);
                    break;

                case CMD_START_TERMTONE:
                    onStartTerminateTone((RingParams) msg.obj);
                    break;

                case CMD_MODE_INCALL:
                    onSetInCallAudioMode();
                    break;

                case CMD_MODE_NORMAL:
                    onSetNormalAudioMode();
                    break;

                default:
                    Log.w(DTAG, "Unknown AudioManager cmd: " + msg.what);
                    break;
            }
        }

        /**
         * Post a request to start Ringing tone. Depends on current Audio Manager ringer mode.
         *
         * @param tone
         *         the ring tone that will be played.
         * @param vibrate
         *         true if the vibrator should vibrate.
         */
        void postStartRingingTone(String tone, boolean vibrate) {
            // msg.obj carries the tone and vibrate flag to the command thread.
            sendMessage(obtainMessage(CMD_START_RINGING, new RingParams(tone, vibrate)));
        }

        /**
         * Start the ringing tone for an incoming phone call.
         *
         * @param audioParams
         *         parameters of the ringtone and vibration.
         */
        @SuppressWarnings("deprecation")
        private void onStartRingingTone(RingParams audioParams) {
            Log.i(DTAG, "Start Ringing...");
            // Silent mode suppresses both tone and vibration even when vibration is requested;
            // vibrate mode never plays the tone.
            switch (mAudioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    if (audioParams.isVibratorOn()) {
                        // Pattern {0, 1000, 1000}: start at once, vibrate 1 s, pause 1 s. Repeat
                        // index 1 loops from the vibrate step until cancel.
                        mVibrator.vibrate(mVibratorPattern, 1);
                    }
                    // Play the ring tone in ringing mode.
                    if (audioParams.getTone() != null) {
                        playRingTone(audioParams.getTone(), true, true);
                    }
                    break;

                case AudioManager.RINGER_MODE_VIBRATE:
                    if (audioParams.isVibratorOn()) {
                        mVibrator.vibrate(mVibratorPattern, 1); // Repeats until stopped in CMD_STOP_RINGING.
                    }
                    break;

                default:
                    // Silent ring mode, do nothing...
                    break;
            }
        }

        /**
         * Post a request to start Ringback tone (not dialing or ringing but waiting for a response
         * from remote party).
         */
        void postStartRingBackTone(String tone) {
            sendMessage(obtainMessage(CMD_START_RINGBACK, new RingParams(tone, false)));
        }

        /**
         * Start ring back tone.
         */
        @SuppressWarnings("deprecation")
        private void onStartRingBackTone(RingParams audioParams) {
            String tone = audioParams.getTone();
            // A null or empty tone is rejected here, while ringing only skips a null tone.
            if (tone == null || tone.isEmpty()) {
                Log.e(DTAG, "Request start ring back tone while not set");
                return;
            }
            Log.i(DTAG, "Start RingBack...");
            // Not a ringing tone: played on the voice call stream and looping until stopped.
            playRingTone(tone, false, true);
        }

        /**
         * Post a request to start call termination tone (to notify remote party has hang up).
         */
        void postStartTerminateTone(String tone) {
            sendMessage(obtainMessage(CMD_START_TERMTONE, new RingParams(tone, false)));
        }

        /**
         * Start call termination tone.
         */
        @SuppressWarnings("deprecation")
        private void onStartTerminateTone(RingParams audioParams) {
            String tone = audioParams.getTone();
            if (tone == null || tone.isEmpty()) {
                Log.e(DTAG, "Request start terminated tone while not set");
                return;
            }
            Log.i(DTAG, "Start terminated tone...");
            // Plays once on the voice call stream, without looping.
            playRingTone(tone, false, false);
        }

        /**
         * Set the {@link AudioManager} in communication audio mode, un-muted Mic.<br>
         * <i>NB: should be called once user answers the call</i>.
         */
        @SuppressWarnings("deprecation")
        private void onSetInCallAudioMode() {
            Log.i(DTAG, "Setting in call Audio Mode");
            // Any later tone command changes the mode again, since playRingTone sets MODE_RINGTONE
            // or MODE_NORMAL.
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Force un-mute of mic in case where it had been muted by user or system or previous call.
            mAudioManager.setMicrophoneMute(false);
        }

        /**
         * Restore system audio mode to normal, turn the speaker off and stop Bluetooth SCO.
         */
        @SuppressWarnings("deprecation")
        private void onSetNormalAudioMode() {
            Log.i(DTAG, "Setting normal Audio Mode");
            // Clearing wantBlueToothHeadsetOn below keeps a late SCO connect event from switching
            // routing back to the headset.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(false);
            // Also reset our state of BlueTooth.
            wantBlueToothHeadsetOn = false;
            // Shall notify system BlueTooth stack of state.
            mAudioManager.stopBluetoothSco();
        }

        /**
         * Play the vibrator once with our custom pattern.
         */
        private void playVibratorOnce() {
            Log.i(DTAG, "Playing vibrator once shortly");
            // Pattern {0, 100, 100, 100}: two 100 ms pulses 100 ms apart, starting at once. A
            // repeat of -1 plays it once.
            mVibrator.vibrate(mVibratorOncePattern, -1);
        }

        /**
         * Play a sound for a phone event (incoming, undialable, CallBack...).
         *
         * @param tone
         *         that should be played.
         * @param isRinging
         *         true if phone is ringing.
         * @param isRepeat
         *         true if the tone should loop.
         */
        private void playRingTone(String tone, boolean isRinging, boolean isRepeat) {
            Log.i(DTAG, "Preparing play of ring tone");
            // A tone requested while another plays is dropped, not queued; the running tone
            // continues until CMD_STOP_RINGING.
            if (mMediaPlayer.isPlaying()) {
                Log.w(DTAG, "Already playing Ring tone");
                return;
            }
            // Return the shared player to idle, since a previous tone may have completed.
            mMediaPlayer.reset();
            if (isRinging) {
                // The mode is set before the player is configured and stays set even if the data
                // source later fails.
                mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_RING)
                        .build();
                try {
                    // If setAudioAttributes fails, the legacy ring stream type is used instead.
                    mMediaPlayer.setAudioAttributes(aa);
                } catch (Throwable t) {
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                }
            } else {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            try {
                // Content URIs from the settings provider are resolved to their stored target
                // first; other strings are parsed as they are.
                if (tone.startsWith("content://")) {
                    Uri URI = toneUriMap(Uri.parse(tone));
                    Log.i(DTAG, "Trying to play Content URI: " + URI.toString());
                    // The MediaPlayer Exception is not caught here.
                    mMediaPlayer.setDataSource(mContext, URI);
                } else {
                    Log.i(DTAG, "Trying to play File URI: " + tone);
                    // The MediaPlayer Exception is not caught here.
                    mMediaPlayer.setDataSource(mContext, Uri.parse(tone));
                }
            } catch (IOException e) {
                Log.e(DTAG, "IOException while setting data source", e);
                // Reset so the shared player is idle for the next request.
                mMediaPlayer.reset();
                return;
            }
            try {
                mMediaPlayer.prepare();
                // Looping is set after prepare: ringing and ring back loop, the termination tone
                // plays once.
                mMediaPlayer.setLooping(isRepeat);
                mMediaPlayer.start();
            } catch (IOException e) {
                Log.w(DTAG, "IOException while start playing ring tone");
                // Reset returns the player to idle so a later tone can set a data source.
                mMediaPlayer.reset();
            }
        }

        /**
         * Convert a URI content type if needed.
         */
        private Uri toneUriMap(Uri uri) {
            // Only settings-provider URIs are looked up; any other authority is returned
            // unchanged.
            if (!uri.getAuthority().equals("settings")) {
                return uri;
            }

            Cursor cursor = null;
            Uri retval = uri;
            try {
                String[] cols;
                cols = new String[] { "value" };

                cursor = mContext.getContentResolver().query(uri, cols, null, null, null);
                // The "value" column holds the target URI; an empty cursor or any failure keeps
                // the original URI.
                if (cursor != null && cursor.moveToFirst()) {
                    retval = Uri.parse(cursor.getString(0));
                }
            } catch (Exception e) {
                // Ignore any exception
            } finally {
                if (cursor != null) {
                    try {
                        // Close errors are ignored so the resolved URI is still returned.
                        cursor.close();
                    } catch (Throwable t) {
                        // Ignore
                    }
                }
            }
            return retval;
        }

        /**
         * Parameters of a tone request: the tone and whether to vibrate.
         */
        private static class RingParams {
            /**
             * The tone for context which should be played.
             */
            private final String tone;

            /**
             * The vibrator activation.
             */
            private final boolean vibrate;

            /**
             * Constructor.
             *
             * @param t
             *         the ring tone that will be played.
             * @param v
             *         true if the vibrator should vibrate.
             */
            RingParams(String t, boolean v) {
                // Immutable, with one instance per posted request, read only on the command
                // thread.
                this.tone = t;
                this.vibrate = v;
            }

            /**
             * Allows to get the ring tone that should be played.
             *
             * @return {@code String} the ring tone that should be played.
             */
            String getTone() {
                return tone;
            }

            /**
             * Allows to check if the vibrator can vibrate.
             *
             * @return true if the vibrator can vibrate.
             */
            boolean isVibratorOn() {
                return vibrate;
            }
        }
    }
}
