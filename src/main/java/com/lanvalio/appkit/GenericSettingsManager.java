/*
 * Loads one app-wide settings object from private SharedPreferences as JSON, or builds and
 * populates a fresh one on first run, using the settings class named in manifest meta-data.
 * Construction goes through getInstance, which runs init, then loadSettingsFromSharedPref, which
 * chooses between migrating a legacy copy from the default preferences, loading the stored copy,
 * or calling initializeSettings. Every path that obtains a settings object wires it with the
 * context, Gson, preferences key and preferences, and pushes its logging flags and files directory
 * into the public static fields. The load path then attaches an RSA crypto provider and decrypts
 * or migrates the stored cloud password.
 */
package com.lanvalio.appkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvalio.appkit.gson.immutable.ImmutableListDeserializer;
import com.lanvalio.appkit.gson.immutable.ImmutableMapDeserializer;
import com.lanvalio.appkit.gson.immutable.ImmutableSetDeserializer;
import com.lanvalio.appkit.gson.immutable.ImmutableSortedMapDeserializer;
import com.lanvalio.appkit.gson.immutable.ImmutableSortedSetDeserializer;
import com.lanvalio.appkit.security.CryptoManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.core.utils.ManifestUtils;

public class GenericSettingsManager {
    
    private final static String DTAG= "GenericSettingsManager";
    
    /**
     * Public mutable logging switches and directories; setStaticValues overwrites all four
     * whenever settings are loaded or created.
     */
    public static boolean CLOGGING = true;
    public static boolean FLOGGING = false;
    public static String LOGDIR = null;
    public static String ROOTDIR = null;
    
    private Context mContext;
    /**
     * The Guava immutable collection deserializers let settings subclasses declare ImmutableList,
     * ImmutableMap and similar fields and still be read back by fromJson.
     */
    protected static final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(ImmutableList.class, new ImmutableListDeserializer())
            .registerTypeAdapter(ImmutableMap.class, new ImmutableMapDeserializer())
            .registerTypeAdapter(ImmutableSet.class, new ImmutableSetDeserializer())
            .registerTypeAdapter(ImmutableSortedMap.class, new ImmutableSortedMapDeserializer())
            .registerTypeAdapter(ImmutableSortedSet.class, new ImmutableSortedSetDeserializer())
            .create();
    protected static final JsonParser mJsonParser = GsonUtils.mJsonParser;

    private SharedPreferences mSharedPreferences;
    
    /**
     * Stays null until loading finishes, and stays null if the settings class cannot be
     * instantiated.
     */
    private GenericSettings mSettings = null;
    
    private static GenericSettingsManager instance = null;
    
    private GenericSettingsManager(final Context context) {
        this.init(context);
    }

    private void init(final Context context) {
        Log.i(DTAG, "Initializing...");
        // Keeping only the application context means the singleton does not hold on to the
        // Activity or Service that first called getInstance.
        mContext = context.getApplicationContext();
        final String settingsPrefName = ManifestUtils.getMetaDataString(mContext, GenericSettings.METADATA_SETTINGS_NAME);
        mSharedPreferences = mContext.getSharedPreferences(settingsPrefName, Context.MODE_PRIVATE);
        this.loadSettingsFromSharedPref();
    }
    
    /**
     * The first caller's context builds the instance, and contexts passed on later calls are
     * ignored.
     */
    public static synchronized GenericSettingsManager getInstance(final Context context) {
        if(instance == null) {
            instance = new GenericSettingsManager(context);
        }
        return instance;
    }

    public static synchronized GenericSettingsManager getGenericInstance(final Context context) {
    	return getInstance(context);
    }

    public synchronized GenericSettings getSettings() {
        return mSettings;
    }
    
    /**
     * Returns the same object as getSettings(), whatever class is passed.
     */
    public synchronized GenericSettings getSettings(final Class settingsClass) {
        return mSettings;
    }
    
    private String getSettingsPrefKey() {
        return mContext.getString(R.string.pref_app_settings);
    }
    
    private void setStaticValues(final boolean clogging, final boolean flogging, final String rootDir) {
        CLOGGING = clogging;
        FLOGGING = flogging;
        ROOTDIR = rootDir;
        // ROOTDIR is the app files directory, so LOGDIR becomes that path plus "/logs/"; mkdir
        // creates only this last level and its result is not checked.
        LOGDIR = ROOTDIR + "/logs/";
        final File logDir = new File(LOGDIR);
        logDir.mkdir();
    }

    @SuppressWarnings("unchecked")
    private Class getSettingsClass() {
        // A class named in manifest meta-data takes precedence, and GenericSettings is the
        // fallback when none is given.
        Class settingsClass = ManifestUtils.getMetaDataClass(mContext, GenericSettings.METADATA_SETTINGS_CLASS);
        if(settingsClass != null) {
            return settingsClass;
        }
        return GenericSettings.class;
    }
    
    private void initializeSettings(final Class settingsClass) {
        final String rootDir = mContext.getFilesDir().toString();
        final String package_name = mContext.getPackageName();
        // Kept as "<unknown>" when the package lookup throws NameNotFoundException.
        String package_version = "<unknown>";
        try {
            final PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(package_name, 0);
            package_version = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException ex) {
        }
        final UUID uuid = UUID.randomUUID();
        final String country = mContext.getResources().getConfiguration().locale.getCountry();
        try {
            // newInstance needs an accessible no-argument constructor; on failure logging is
            // forced on (both flags true) and mSettings is left null.
            mSettings = (GenericSettings)settingsClass.newInstance();
        } catch (final InstantiationException ex) {
            this.setStaticValues(true, true, rootDir);
            Log.e(DTAG, "Settings Instantiation Exception", ex);
            return;
        } catch (final IllegalAccessException ex) {
            this.setStaticValues(true, true, rootDir);
            Log.e(DTAG, "Settings IllegalAccess Exception", ex);
            return;
        }
        // Wiring happens before the install values are set, in the same order as on the load path.
        mSettings
            .setContext(mContext)
            .setGson(mGson)
            .setJsonParser(mJsonParser)
            .setPreferencesKey(this.getSettingsPrefKey())
            .setSharedPreferences(mSharedPreferences);
        mSettings.setInstallID(uuid.toString());
        mSettings.setCountry(country);
        mSettings.setFirstVersion(package_version);
        mSettings.setInstallTimestamp(System.currentTimeMillis());
        this.setStaticValues(mSettings.clogging(), mSettings.flogging(), rootDir);
        Log.i(DTAG, "Creating new App Settings...");
        // Serializing with the concrete settingsClass includes subclass fields; each top-level
        // JSON entry is then reported through onPropertyChanged, so a fresh install announces
        // every default value.
        final JsonElement json_settings = JsonParser.parseString(mGson.toJson(mSettings, settingsClass));
        final JsonObject json_settings_object = json_settings.getAsJsonObject();
        mSettings.onPropertyChanged(json_settings_object.entrySet());
        Log.i(DTAG, "Settings: " + json_settings_object);
    }

    @SuppressWarnings("deprecation")
    private String getSettingsFromOldShared(final String settingsPrefKey) {
        final SharedPreferences defaultShared = PreferenceManager.getDefaultSharedPreferences(mContext);
        final String old_settings = defaultShared.getString(settingsPrefKey, null);
        if (old_settings != null) {
            final SharedPreferences.Editor editor = defaultShared.edit();
            editor.remove(settingsPrefKey);
            editor.apply();
        }
        return old_settings;
    }
    
    /**
     * Three cases: a non-empty legacy string wins over the private copy; otherwise a missing
     * private copy triggers initializeSettings; otherwise the private copy is parsed. An empty
     * legacy string is removed but treated as absent.
     */
    private void loadSettingsFromSharedPref() {
        final Class settingsClass = getSettingsClass();
        final String settingsPrefKey = getSettingsPrefKey();
        final String old_settings = getSettingsFromOldShared(settingsPrefKey);
        String json_string = mSharedPreferences.getString(settingsPrefKey, null);
        if (old_settings != null && !old_settings.isEmpty()) {
            android.util.Log.i(DTAG, "Loaded Settings from old place - Moving to private");
            json_string = old_settings;
        } 
        else if (json_string == null) {
            this.initializeSettings(settingsClass);
            return;
        }
        Log.i(DTAG, "App Settings already initialized - Loading from Preferences");
        final String rootDir = mContext.getFilesDir().toString();
        // Deserializing into settingsClass rather than GenericSettings keeps subclass fields; the
        // object comes back without its transient wiring, hence the setters below.
        mSettings = (GenericSettings) mGson.fromJson(json_string, settingsClass);
        mSettings
            .setContext(mContext)
            .setGson(mGson)
            .setJsonParser(mJsonParser)
            .setPreferencesKey(settingsPrefKey)
            .setSharedPreferences(mSharedPreferences);
        this.setStaticValues(mSettings.clogging(), mSettings.flogging(), rootDir);

        // Settings were migrated from the old place: report every property as changed
        if(old_settings != null && !old_settings.isEmpty()) {
            final JsonElement json_settings = JsonParser.parseString(json_string);
            final JsonObject json_settings_object = json_settings.getAsJsonObject();
            mSettings.onPropertyChanged(json_settings_object.entrySet());
        }

        // Load cloud password
        final CryptoProvider cryptoProvider = new CryptoProvider(CryptoManager.getInstance(mContext));
        mSettings.setCryptoProvider(cryptoProvider);
        final String encodedPassword = mSettings.getCloudPassword();
        // When the stored value is encrypted, it is base64-decoded and RSA-decrypted; a null
        // result or an exception while building the string clears the stored password to "".
        if (mSettings.isCloudPasswordValid() && mSettings.hasEncryptionEnabled()) {
            final byte[] encryptedPassword = CryptoManager.base64Decode(encodedPassword);
            final byte[] decryptedPassword = cryptoProvider.rsaDecrypt(encryptedPassword);
            if (decryptedPassword != null) {
                try {
                    final String password = new String(decryptedPassword, StandardCharsets.UTF_8);
                    mSettings.setDecryptedPassword(password);
                    Log.i(DTAG, "Successfully decrypted cloud password...");
                } catch (final Throwable ex) {
                    Log.e(DTAG, "Exception while decrypting cloud password!", ex);
                    mSettings.setCloudPassword("");
                }
            } else {
                Log.w(DTAG, "Failed to decrypt cloud password");
                mSettings.setCloudPassword("");
            }
        } else if (mSettings.isCloudPasswordValid() && !mSettings.hasEncryptionEnabled()) {
            // Encrypt cloud password
            Log.i(DTAG, "Migrating to encrypted cloud password...");
            mSettings.setCloudPassword(encodedPassword);
        }
    }

    /**
     * Adapts CryptoManager to the settings crypto interface: base64 calls go to its static
     * helpers, while RSA calls go to the instance passed in and may return null.
     */
    private static final class CryptoProvider implements GenericSettingsCryptoProvider {

        private final CryptoManager mCrypto;

        CryptoProvider(final CryptoManager rsaCrypto) {
            mCrypto = rsaCrypto;
        }

        @Override
        public String base64Encode(final @Nonnull byte[] bytes) {
            return CryptoManager.base64Encode(bytes);
        }

        @Override
        public String base64Encode(final @Nonnull byte[] bytes, final int offset, final int length) {
            return CryptoManager.base64Encode(bytes, offset, length);
        }

        @Override
        public byte[] base64Decode(final @Nonnull String string) {
            return CryptoManager.base64Decode(string);
        }

        @Override
        public @Nullable byte[] rsaEncrypt(final @Nonnull byte[] bytes) {
            return mCrypto.rsaEncrypt(bytes);
        }

        @Override
        public @Nullable byte[] rsaDecrypt(final @Nonnull byte[] bytes) {
            return mCrypto.rsaDecrypt(bytes);
        }

    }

}
