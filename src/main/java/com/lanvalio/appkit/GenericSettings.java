/*
 * Keeps an app's general settings in memory and mirrors each change into one JSON object stored
 * under a single SharedPreferences key. Each setter updates its field and then calls an
 * onPropertyChanged overload, which reads the stored JSON, replaces that one key and writes the
 * object back; the keys match the field names. The package-private setters must first wire in the
 * context, preferences, key, Gson, parser and crypto provider, and the public setters also rely on
 * the static parser and Gson of GenericSettingsManager. Transient fields stay in memory only,
 * because Gson skips transient and static fields by default. The remaining methods query
 * PackageManager, system services, Settings.Global and the file system for version, power,
 * data-saver, Wi-Fi and root state.
 */
package com.lanvalio.appkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.core.utils.ManifestUtils;

public class GenericSettings {

    /**
     * Names of manifest meta-data entries; only the release-stage key is read here, by
     * getVersionName. Being static, these are never part of the serialized settings.
     */
    static transient String METADATA_SETTINGS_CLASS         = "APPKit.Settings.Class";
    static transient String METADATA_SETTINGS_NAME          = "APPKit.Settings.Name";
    static transient String METADATA_SETTINGS_RELEASE_STAGE = "APPKit.Settings.ReleaseStage";

    /**
     * Log tag used by setCloudPassword for its encryption success and failure messages.
     */
    private static final transient String DTAG = "GenericSettings";

    /**
     * User country
     */
    private String country;

    /**
     * App install date timestamp
     */
    private long installTimestamp = 0;

    /**
     * Installation id must be unique
     */
    private String installID;

    /**
     * First app version this installation is installed with
     */
    private String firstVersion;

    /**
     * Did the user ack the battery optimization dialog
     */
    private boolean batteryOptimizedAck = false;

    /**
     * Set of requested permissions
     */
    private ImmutableSet<String> requestedPermissions = ImmutableSet.of();

    /**
     * Set of permissions rationale shown to the user
     */
    private ImmutableSet<String> permissionsRationaleShown = ImmutableSet.of();

    /**
     * Defines whether password has encryption enabled
     */
    private boolean hasEncryptionEnabled = false;

    /**
     * Decrypted password, kept in memory only
     */
    private transient String mDecryptedPassword = null;

    /**
     * Crypto provider reference
     */
    private transient GenericSettingsCryptoProvider mCrypto = null;

    /**
     * Application context required for retrieving package name and version
     */
    private transient Context mContext = null;

    /**
     * Preference pointer used for storing changes to persistent storage
     */
    private transient SharedPreferences mSharedPreferences = null;

    /**
     * Preference key used to store generic settings inside Preferences
     */
    private transient String mPrefSettingsKey = null;

    /**
     * Json parser and gson required for storing changes to persistent storage
     */
    private transient JsonParser mJsonParser = null;
    /**
     * Instance Gson and parser, used only by the Object and Type overloads of onPropertyChanged,
     * so setGson and setJsonParser must run before any setter that goes through those overloads.
     */
    private transient Gson       mGson = null;

    /**
     * OPT - Generic preferences
     */
    private        String  email = "";
    /**
     * Developer address; isDevSMTPValid requires it to be non-empty along with the SMTP server and
     * port.
     */
    private        String  devEmail = "";
    private        String  supportEmail = "";
    private        String  supportSMTP = "";
    private        String  supportSMTPPort = "";
    /**
     * Unlike the empty-string defaults above, these start as null, so callers must handle both
     * null and empty.
     */
    private        String  supportSMTPUsername = null;
    private        String  supportSMTPPassword = null;
    private        String  cloudUrl = null;
    private        String  cloudUsername = null;
    /**
     * Holds either plain text or Base64 ciphertext, depending on hasEncryptionEnabled;
     * getCloudPassword prefers the in-memory plaintext when one is known.
     */
    private        String  cloudPassword = null;
    private        String  terminatedTone = null;
    private        String  ringBackTone = null;
    /**
     * Defaults to the string form of the system default ringtone URI rather than null.
     */
    private        String  ringTone = Settings.System.DEFAULT_RINGTONE_URI.toString();
    /**
     * Mirrored into GenericSettingsManager.CLOGGING by setCLogging; flogging below is mirrored
     * into FLOGGING the same way.
     */
    private        boolean clogging = false;
    private        boolean flogging = false;
    private        boolean vibratorOn = true;
    private        boolean voipOnWifiOnly = false;
    private        boolean notificationEnabled = true;


    // =============================================================================================
    // Protected function(s)
    // =============================================================================================

    synchronized GenericSettings setCryptoProvider(GenericSettingsCryptoProvider provider)
    {
        // Without a provider, setCloudPassword stores the password unencrypted and clears
        // hasEncryptionEnabled.
        mCrypto = provider;

        return this;
    }

    synchronized GenericSettings setContext(Context context)
    {
        // getVersion, getVersionName, getVersionCode, getTargetApi, the device-state queries and
        // toString all dereference this context, so it must be set before any of them is called.
        mContext = context;

        return this;
    }

    /**
     * Merges several keys in one read-modify-write, so the preferences are written once. Keys not
     * in the set keep their stored values, and a repeated key is replaced rather than duplicated.
     */
    protected synchronized GenericSettings onPropertyChanged(Set<Map.Entry<String, JsonElement>> properties)
    {
        // Retrieve current settings from preferences
        String itemsJson = mSharedPreferences.getString(mPrefSettingsKey, "{}");

        // Parses the stored string rather than rebuilding it from the fields, so fields that were
        // never changed through a setter keep whatever was stored. A missing key yields an empty
        // object, and stored text that is not a JSON object makes getAsJsonObject throw.
        JsonObject jsonObject = GenericSettingsManager.mJsonParser.parse(itemsJson).getAsJsonObject();

        // Iterate and fix all the additional requested keys
        for(Map.Entry<String, JsonElement> entry : properties)
        {
            // JsonObject.add replaces any existing value for the same key.
            jsonObject.add(entry.getKey(), entry.getValue());
        }

        // Store changes to preferences
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putString(mPrefSettingsKey, jsonObject.toString());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next onPropertyChanged call already reads this change.
        edit.apply();

        return this;
    }

    /**
     * Single-key form of the merge above. mSharedPreferences and mPrefSettingsKey must be set
     * first, or the getString call fails.
     */
    protected synchronized GenericSettings onPropertyChanged(String property, JsonElement value)
    {
        // Retrieve current settings from preferences
        String itemsJson = mSharedPreferences.getString(mPrefSettingsKey, "{}");

        JsonObject jsonObject = GenericSettingsManager.mJsonParser.parse(itemsJson).getAsJsonObject();
        // A Java null that was serialized earlier arrives here as JsonNull and is stored as JSON
        // null, not dropped.
        jsonObject.add(property, value);

        // Store changes to preferences
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putString(mPrefSettingsKey, jsonObject.toString());
        edit.apply();

        return this;
    }

    /**
     * Also chosen for String and boxed boolean arguments, since they are not JsonElements. The
     * value goes through the instance Gson and back through the parser to become a JsonElement
     * tree.
     */
    protected synchronized GenericSettings onPropertyChanged(String property, Object value)
    {
        onPropertyChanged(property, mJsonParser.parse(mGson.toJson(value)));

        return this;
    }

    /**
     * The explicit Type lets Gson serialize a collection as a JSON array of strings, the form used
     * for both permission sets.
     */
    protected synchronized GenericSettings onPropertyChanged(String property, Object value, Type type)
    {
        onPropertyChanged(property, mJsonParser.parse(mGson.toJson(value, type)));
        return this;
    }

    public synchronized GenericSettings setCloudUrl(String url)
    {
        // Null or empty URLs are ignored, leaving both the field and the stored value unchanged.
        if (url != null && !url.isEmpty())
        {
            cloudUrl = url;

            onPropertyChanged("cloudUrl", url);
        }

        return this;
    }

    public synchronized GenericSettings setCloudPassword(String password)
    {
        // Four outcomes: encrypted with a provider (flag true, ciphertext stored, plaintext kept
        // in memory), encryption failure or no provider (plaintext stored, flag false), and null
        // or empty (stored as given, flag false).
        if(password != null  && !password.isEmpty())
        {
            // Cleared first so that a failed or skipped encryption never leaves a stale plaintext
            // from an earlier password.
            mDecryptedPassword = null;

            if(mCrypto != null)
            {
                // getBytes() uses the platform default charset, so any decrypting side must use
                // the same encoding.
                byte[] bytePassword = mCrypto.rsaEncrypt(password.getBytes());

                // Encrypt cloudPassword
                if(bytePassword != null)
                {
                    hasEncryptionEnabled = true;
                    cloudPassword = mCrypto.base64Encode(bytePassword);

                    mDecryptedPassword = password;

                    Log.i(DTAG, "Successfully encrypted cloud password");
                }
                else
                {
                    // On failure the plain password is persisted, and the cleared flag tells
                    // readers that the stored value is not ciphertext.
                    cloudPassword = password;
                    hasEncryptionEnabled = false;

                    Log.e(DTAG, "Error while encrypting cloud password!");
                }
            }
            else
            {
                hasEncryptionEnabled = false;
                cloudPassword = password;
            }
        }
        else
        {
            mDecryptedPassword = null;
            hasEncryptionEnabled = false;

            cloudPassword = password;
        }

        // Both keys are persisted on every path, including the null and empty case, so the stored
        // flag always matches the stored password form.
        onPropertyChanged("hasEncryptionEnabled", hasEncryptionEnabled);
        onPropertyChanged("cloudPassword", cloudPassword);

        return this;
    }

    public synchronized GenericSettings setDecryptedPassword(String mDecryptedPassword)
    {
        // Held in memory only; getCloudPassword returns it in preference to the stored
        // cloudPassword.
        this.mDecryptedPassword = mDecryptedPassword;

        // A null or empty value does not clear hasEncryptionEnabled; it only drops the in-memory
        // plaintext.
        if(mDecryptedPassword != null && !mDecryptedPassword.isEmpty())
        {
            this.hasEncryptionEnabled = true;

            onPropertyChanged("hasEncryptionEnabled", true);
        }

        return this;
    }

    public boolean isCloudPasswordValid()
    {
        // Checks only that a value is present, whether it is ciphertext or plain text.
        return !(cloudPassword == null || cloudPassword.isEmpty());
    }

    public synchronized GenericSettings setCloudUsername(String login)
    {
        // Stored even when null or empty, unlike setCloudUrl, which ignores those.
        cloudUsername = login;

        onPropertyChanged("cloudUsername", cloudUsername);

        return this;
    }

    public boolean isCloudUsernameValid()
    {
        // Validity here means TextUtils.isEmailValid accepts the username.
        return TextUtils.isEmailValid(cloudUsername);
    }

    public boolean haveCloudCredentials()
    {
        // Both checks must pass: an encrypted password with a username that fails the email check
        // still gives false.
        return isCloudPasswordValid() && isCloudUsernameValid();
    }


    // =============================================================================================
    // Public function(s)
    // =============================================================================================

    public synchronized void setEmail(String email) {
        this.email = email;

        // This setter and the ones after it use GenericSettingsManager's static parser and Gson
        // instead of the instance ones, so they work once the preferences and key are wired even
        // if setGson has not been called.
        onPropertyChanged("email", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(email)));
    }

    public synchronized void setDevEmail(String email) {
        this.devEmail = email;

        onPropertyChanged("devEmail", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(email)));
    }

    public boolean isDevSMTPValid()
    {
        // Same server and port test as isSupportSMTPValid; the two differ only in whether devEmail
        // or supportEmail must be present.
        return supportSMTP != null && !supportSMTP.isEmpty() &&
                supportSMTPPort != null && !supportSMTPPort.isEmpty() &&
                devEmail != null && !devEmail.isEmpty();
    }

    public synchronized void setSupportEmail(String email) {
        this.supportEmail = email;
        onPropertyChanged("supportEmail", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(email)));
    }

    public synchronized void setSupportSMTP(String smtp) {
        this.supportSMTP = smtp;
        onPropertyChanged("supportSMTP", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(supportSMTP)));
    }

    public synchronized void setSupportSMTPPort(String port) {
        this.supportSMTPPort = port;
        onPropertyChanged("supportSMTPPort", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(supportSMTPPort)));
    }

    public boolean isSupportSMTPValid()
    {
        return supportSMTP != null && !supportSMTP.isEmpty() &&
               supportSMTPPort != null && !supportSMTPPort.isEmpty() &&
               supportEmail != null && !supportEmail.isEmpty();
    }

    public synchronized void setSupportSMTPUsername(String username) {
        this.supportSMTPUsername = username;
        onPropertyChanged("supportSMTPUsername", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(username)));
    }

    public synchronized void setSupportSMTPPassword(String password) {
        // Stored as given, with no call to the crypto provider, unlike the cloud password.
        this.supportSMTPPassword = password;
        onPropertyChanged("supportSMTPPassword", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(password)));
    }

    public synchronized void setCLogging(boolean enabled)
    {
        // Updates the manager's static flag along with this field, so code reading
        // GenericSettingsManager.CLOGGING sees the change without going through this object.
        GenericSettingsManager.CLOGGING = clogging = enabled;
        onPropertyChanged("clogging", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(enabled)));
    }

    public synchronized void setFLogging(boolean enabled)
    {
        // Same mirroring as setCLogging, into GenericSettingsManager.FLOGGING.
        GenericSettingsManager.FLOGGING = flogging = enabled;
        onPropertyChanged("flogging", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(enabled)));
    }

    public synchronized void setCountry(String country) {
        this.country = country;
        onPropertyChanged("country", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(country)));
    }

    public synchronized void setRingTone(String ringTone) {
        this.ringTone = ringTone;

        onPropertyChanged("ringTone", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(ringTone)));
    }

    public synchronized void setRingBackTone(String ringBackTone) {
        this.ringBackTone = ringBackTone;

        onPropertyChanged("ringBackTone", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(ringBackTone)));
    }

    public synchronized void setTerminatedTone(String terminatedTone) {
        this.terminatedTone = terminatedTone;

        onPropertyChanged("terminatedTone", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(terminatedTone)));
    }

    public synchronized void setVibratorOn(boolean vibrator) {
        this.vibratorOn = vibrator;

        onPropertyChanged("vibratorOn", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(vibrator)));
    }

    public synchronized void setVoIPOnWifiOnly(boolean wifi) {
        this.voipOnWifiOnly = wifi;

        onPropertyChanged("voipOnWifiOnly", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(wifi)));
    }

    public synchronized void setNotificationEnabled(boolean enabled) {
        this.notificationEnabled = enabled;

        onPropertyChanged("notificationEnabled", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(enabled)));
    }

    public boolean isRequestedPermission(String permission)
    {
        // Null and empty names are rejected before the lookup, so they always report false.
        return permission != null && !permission.isEmpty() && requestedPermissions.contains(permission);
    }

    public synchronized GenericSettings addRequestedPermission(String permission)
    {
        if(permission != null && !permission.isEmpty())
        {
            // Copy immutable list to Lists for it to be modifiable
            List<String> requestedPermissionList = Lists.newArrayList(requestedPermissions);

            // Add permission to mutable list
            requestedPermissionList.add(permission);

            // Update immutable variable
            requestedPermissions = ImmutableSet.copyOf(requestedPermissionList);

            // Create type
            Type type = new TypeToken<List<String>>() {}.getType();

            // Store in preferences using TypeToken to preserve array type
            onPropertyChanged("requestedPermissions", requestedPermissions, type);
        }

        // Null or empty permissions leave the set and the stored array untouched.
        return this;
    }

    public synchronized GenericSettings clearRequestedPermissions()
    {
        // Persisted as an empty JSON array, not removed from the stored object.
        requestedPermissions = ImmutableSet.of();

        // Create type
        Type type = new TypeToken<List<String>>() {}.getType();

        // Store in preferences using TypeToken to preserve array type
        onPropertyChanged("requestedPermissions", requestedPermissions, type);

        return this;
    }

    public boolean permissionRationaleShown(String permission)
    {
        // Same guard as isRequestedPermission, applied to the rationale set.
        return permission != null && !permission.isEmpty() && permissionsRationaleShown.contains(permission);
    }

    public synchronized GenericSettings addPermissionRationaleShown(String permission)
    {
        // Same copy, append and deduplicate steps as addRequestedPermission, stored under its own
        // key.
        if(permission != null && !permission.isEmpty())
        {
            // Copy immutable list to Lists for it to be modifiable
            List<String> rationaleShownList = Lists.newArrayList(permissionsRationaleShown);

            // Add permission to mutable list
            rationaleShownList.add(permission);

            // Update immutable variable
            permissionsRationaleShown = ImmutableSet.copyOf(rationaleShownList);

            // Create type
            Type type = new TypeToken<List<String>>() {}.getType();

            // Store in preferences using TypeToken to preserve array type
            onPropertyChanged("permissionsRationaleShown", permissionsRationaleShown, type);
        }

        return this;
    }

    public synchronized GenericSettings clearPermissionsRationaleShown()
    {
        // Stored as an empty array, matching clearRequestedPermissions.
        permissionsRationaleShown = ImmutableSet.of();

        // Create type
        Type type = new TypeToken<List<String>>() {}.getType();

        // Store in preferences using TypeToken to preserve array type
        onPropertyChanged("permissionsRationaleShown", permissionsRationaleShown, type);

        return this;
    }

    public synchronized GenericSettings setBatteryOptimizedAck(boolean acknowledged)
    {
        batteryOptimizedAck = acknowledged;

        // The boolean is boxed and goes through the Object overload, so the instance Gson and
        // parser must be set.
        onPropertyChanged("batteryOptimizedAck", acknowledged);

        return this;
    }

    /**
     * Returns current version of app as set in build configuration.
     * .debug will append property -debug
     *
     * @return current app version as set in build configuration or <unknown> on error
     */
    public String getVersion()
    {
        // A package name containing "debug" anywhere marks a debug build: for example a package
        // ending in ".debug" with versionName 4.7.1 gives "4.7.1-debug".
        String packageName  = mContext.getPackageName();
        boolean releaseTAG  = !packageName.contains("debug");
        String  version     = "<unknown>";

        try
        {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);

            version = releaseTAG
                    ? packageInfo.versionName
                    : packageInfo.versionName + "-debug";
        }
        catch (PackageManager.NameNotFoundException ignored) {}
        // Stays "<unknown>" when the package manager cannot find the package.
        return version;
    }

    /**
     * Returns user friendly name of release type and version of the application as set in build
     * files.
     *
     * @return user friendly release type and current version in format "<release> version
     * <version>" (ex: Beta version 4.7.1) or <unknown> on error
     */
    public String getVersionName()
    {
        String packageName  = mContext.getPackageName();
        boolean releaseTAG  = !packageName.contains("debug");
        String  version     = "Version <unknown>";

        try
        {
            // The release stage comes from manifest meta-data, so the output reads for example
            // "Beta version 4.7.1", or "Beta version 4.7.1 [debug]" for a debug package.
            String releaseStage = ManifestUtils.getMetaDataString(mContext, METADATA_SETTINGS_RELEASE_STAGE);
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);

            version = releaseTAG
                    ? String.format(Locale.US, "%s version %s", releaseStage, packageInfo.versionName)
                    : String.format(Locale.US, "%s version %s [debug]", releaseStage, packageInfo.versionName);
        }
        catch(PackageManager.NameNotFoundException ignored) {}

        // Trimming removes leading or trailing spaces that the formatted parts might produce.
        return version.trim();
    }

    /**
     * Returns 'internal' application version. This is normally number that keeps the track on
     * internal app version while user friendly version name is displayed to the user.
     *
     * @return version code of current application set in a build configuration.
     */
    public long getVersionCode()
    {
        String packageName  = mContext.getPackageName();
        long    versionCode = 0;
        try
        {
            // The int versionCode is widened to long; any Throwable, not only a missing package,
            // leaves the result at 0.
            versionCode = mContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        }
        catch (Throwable ignored) {}
        return versionCode;
    }

    public boolean isReleaseVersion()
    {
        // Uses the same package-name test as getVersion and getVersionName.
        return !mContext.getPackageName().contains("debug");
    }

    public final int getTargetApi()
    {
        String packageName  = mContext.getPackageName();
        // Returned unchanged if reading the application info throws anything.
        int    targetSDK    = 4;
        try
        {
            targetSDK = mContext.getPackageManager().getApplicationInfo(packageName, 0).targetSdkVersion;
        }
        catch (Throwable ignored) {}
        return targetSDK;
    }

    /**
     * Returns user display metrics
     *
     * @return mDisplayMetrics object with current user display metrics
     */
    public DisplayMetrics getDisplayMetrics()
    {
        // If no WindowManager is available, the freshly constructed object is returned unfilled.
        DisplayMetrics  displayMetrics = new DisplayMetrics();
        WindowManager   windowManager   = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null)
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics;
    }

    /**
     * Api level for data saver mode
     *
     * @return true is device is in data saver mode
     */
    public boolean isInDataSaverMode()
    {
        // Delegates to the helper, whose ConnectivityManager call needs API level 24.
        return isInDataSaverModeApi24();
    }

    private boolean isInDataSaverModeApi24()
    {
        boolean                 isInDataSaverMode;
        ConnectivityManager     connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null)
            isInDataSaverMode = connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        else
            isInDataSaverMode = false;

        return isInDataSaverMode;
    }


    /**
     * Returns true if this device is in battery optimization mode.
     *
     * @return true If application is optimized for battery usage otherwise false.
     */
    public boolean isBatteryOptimized()
    {
        // Delegates to the helper, whose PowerManager call needs API level 23.
        return isBatteryOptimizedApi23();
    }

    private boolean isBatteryOptimizedApi23()
    {
        boolean             optimized   = false;
        String              packageName = mContext.getPackageName();
        PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);

        if (powerManager != null)
            optimized = !powerManager.isIgnoringBatteryOptimizations(packageName);

        return optimized;
    }

    /**
     * Returns current Wi-Fi sleep policy as set in developer options.
     * Possible states are:
     *  * "Default" - Wi-Fi enters power save mode and idles if the screen is turned off
     *  * "Never while plugged" - Wi-Fi never enters power save mode if charger is connected.
     *  * "Never" - Wi-Fi never enters power save mode.
     *
     * @return current Wi-Fi sleep policy set in developer options.
     */
    public String getWifiSleepPolicyRaw()
    {
        String  wifiPolicy = "Unknown";
        // Read as a string and decoded below, so a missing setting and an unparseable value can be
        // told apart.
        String  policy = Settings.Global.getString(mContext.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY);

        if(policy == null || policy.isEmpty())
        {
            // "NA" means no value is set, while "Unknown" means a value exists but could not be
            // decoded or matched.
            wifiPolicy = "NA";
        }
        else
        {
            try
            {
                // Integer.decode also accepts hexadecimal and octal forms, so "0x2" is read the
                // same as "2".
                int decodedPolicy = Integer.decode(policy);

                // Values outside the three known policy constants fall through and leave
                // "Unknown".
                switch (decodedPolicy)
                {
                    case Settings.Global.WIFI_SLEEP_POLICY_DEFAULT:
                        wifiPolicy = "Default";
                        break;
                    case Settings.Global.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
                        wifiPolicy = "Never while plugged";
                        break;
                    case Settings.Global.WIFI_SLEEP_POLICY_NEVER:
                        wifiPolicy = "Never";
                        break;
                }
            }
            catch (NumberFormatException ex)
            {
                // ignore this exception
            }
        }

        return wifiPolicy;
    }

    /**
     * Returns user friendly name
     *
     * @return Wi-Fi sleep policy set in developer options in a form <Never>, <Default> or <Never while plugged>
     */
    public String getWifiSleepPolicy()
    {
        // Wraps the raw label, for example "<Never>", "<NA>" or "<Unknown>".
        return String.format("<%s>", getWifiSleepPolicyRaw());
    }

    public boolean isRooted()
    {
        // True when an "su" file exists in any of the directories listed in findBinary.
        return findBinary("su");
    }

    private boolean findBinary(String binaryName)
    {
        String[] paths =
        {
                "/sbin/",
                "/system/bin/",
                "/system/xbin/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/system/sd/xbin/",
                "/system/bin/failsafe/",
                "/data/local/"
        };

        boolean binaryFound = false;

        for(String binaryPath : paths)
        {
            // Each entry ends in a slash, so plain concatenation forms the full file path.
            File binary = new File(binaryPath + binaryName);

            if (binary.exists())
            {
                // Stops at the first match; the order of the paths affects only how many checks
                // run.
                binaryFound = true;
                break;
            }
        }

        return binaryFound;
    }

    @Override
    @Nonnull
    public String toString()
    {
        // Calls getVersion, so the context must be set before logging this object. The result
        // reads "GenericSettings{G-Version=..., G-InstallDate=..., ...}".
        return MoreObjects.toStringHelper("GenericSettings")
                .add("G-Version", getVersion())
                .add("G-InstallDate", getInstallTimestamp())
                .add("G-FirstVersion", firstVersion())
                .add("G-InstallID", installID())
                .add("G-Country", getCountry())
                .add("G-Vibrator", isVibratorOn())
                .add("G-Notification", isNotificationEnabled())
                .add("G-BatteryOptimizedAck", batteryOptimizedAck)
                .toString();
    }

    public boolean batteryOptimizedAck()
    {
        return batteryOptimizedAck;
    }

    public boolean clogging()
    {
        return clogging;
    }

    public String email()
    {
        return email;
    }

    public String firstVersion()
    {
        return firstVersion;
    }

    public boolean flogging()
    {
        return flogging;
    }

    public String getCloudPassword()
    {
        // Returns the in-memory plaintext when known; otherwise the stored value, which is
        // ciphertext whenever hasEncryptionEnabled is true.
        return (mDecryptedPassword == null) ? cloudPassword : mDecryptedPassword;
    }

    public String getCloudUrl()
    {
        return cloudUrl;
    }

    public String getCloudUsername()
    {
        return cloudUsername;
    }

    protected Context getContext()
    {
        return mContext;
    }

    public String getCountry()
    {
        return country;
    }

    public String getDevEmail() {
        return devEmail;
    }

    protected Gson getGson()
    {
        return mGson;
    }

    public long getInstallTimestamp()
    {
        return installTimestamp;
    }

    protected JsonParser getJsonParser()
    {
        return mJsonParser;
    }

    /**
     * Returns the immutable set itself; callers cannot change it and must use the add and clear
     * methods.
     */
    public ImmutableSet<String> getPermissionsRationaleShown()
    {
        return permissionsRationaleShown;
    }

    protected String getPreferencesKey()
    {
        return mPrefSettingsKey;
    }

    public ImmutableSet<String> getRequestedPermissions()
    {
        return requestedPermissions;
    }

    public String getRingBackTone() {
        return ringBackTone;
    }

    public String getRingTone() {
        return ringTone;
    }

    public String getSupportEmail()
    {
        return supportEmail;
    }

    public String getSupportSMTP()
    {
        return supportSMTP;
    }

    public String getSupportSMTPPassword()
    {
        return supportSMTPPassword;
    }

    public String getSupportSMTPPort()
    {
        return supportSMTPPort;
    }

    public String getSupportSMTPUsername()
    {
        return supportSMTPUsername;
    }

    public String getTerminatedTone() {
        return terminatedTone;
    }

    public boolean hasEncryptionEnabled()
    {
        return hasEncryptionEnabled;
    }

    public String installID()
    {
        return installID;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public boolean isVibratorOn() {
        return vibratorOn;
    }

    public boolean isVoipOnWifiOnly() {
        return voipOnWifiOnly;
    }

    public void setFirstVersion(String mFirstVersion)
    {
        // Changes only the field: nothing is written to preferences here, and the same holds for
        // setInstallID and setInstallTimestamp.
        this.firstVersion = mFirstVersion;
    }


    /**
     * Package-private wiring setters like this one return this so that the owner can chain them
     * during setup.
     */
    GenericSettings setGson(Gson gson)
    {
        mGson = gson;
        return this;
    }

    protected void setInstallID(String installID)
    {
        this.installID = installID;
    }

    protected void setInstallTimestamp(long timestamp)
    {
        installTimestamp = timestamp;
    }


    GenericSettings setJsonParser(JsonParser jsonParser)
    {
        mJsonParser = jsonParser;
        return this;
    }

    GenericSettings setPreferencesKey(String prefSettingsKey)
    {
        // Names the single preference entry that holds the whole JSON object; every
        // onPropertyChanged call reads and writes this key.
        mPrefSettingsKey = prefSettingsKey;
        return this;
    }

    GenericSettings setSharedPreferences(SharedPreferences preferences)
    {
        // Must be set before any setter that persists a change, since every onPropertyChanged
        // overload ends up reading from it.
        mSharedPreferences = preferences;
        return this;
    }
}
