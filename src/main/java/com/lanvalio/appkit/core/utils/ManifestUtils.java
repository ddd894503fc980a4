package com.lanvalio.appkit.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Handy class to read {@link PackageManager#GET_META_DATA} values.
 */

public final class ManifestUtils {

    /**
     * Allows to get a meta data {@link String} declared in the application Android manifest.
     *
     * @param appContext
     *         used to access {@code PackageManager} and load metadata.
     * @param key
     *         of the metadata.
     * @return metadata filled with key.
     */
    public static String getMetaDataString(Context appContext, String key) {
        String value = null;
        PackageManager pm = appContext.getPackageManager();
        try {
            // metaData is null when the manifest declares no meta-data; the resulting exception is
            // caught and null is returned.
            Bundle bundle = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            value = bundle.getString(key);
        }
        catch (Throwable t) {
            // Ignored, the default value is returned.
        }
        return value;
    }

    /**
     * Allows to get a meta data {@code boolean} declared in application Android manifest.
     *
     * @param appContext
     *         used to access {@code PackageManager} and load metadata.
     * @param key
     *         of the metadata.
     * @return metadata filled with key.
     */
    public static boolean getMetaDataBoolean(Context appContext, String key) {
        boolean value = false;
        PackageManager pm = appContext.getPackageManager();
        try {
            Bundle bundle = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A missing key, a non-boolean value or no meta-data at all gives false.
            value = bundle.getBoolean(key);
        }
        catch (Throwable t) {
            // Ignored, the default value is returned.
        }
        return value;
    }

    /**
     * Allows to get a meta data {@link Class} denoted by a key declared in an Android manifest of
     * an application.
     *
     * @param appContext
     *         used to access {@code PackageManager} and load metadata.
     * @param key
     *         that will be used to access to the metadata as string.
     * @return metadata filled with key, {@code null} if value associated with the key is not a
     * {@link Class}.
     */
    public static Class getMetaDataClass(Context appContext, String key) {
        Class value = null;
        PackageManager pm = appContext.getPackageManager();
        try {
            Bundle bundle = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String clazz = bundle.getString(key);
            if (clazz != null && !clazz.isEmpty()) {
                // forName loads and initializes the class; if it is absent or loading fails, the
                // failure is caught and null is returned.
                value = Class.forName(clazz);
            }
        }
        catch (Throwable t) {
            // Ignored, the default value is returned.
        }
        return value;
    }
}
