/*
 * Holds shared Gson instances, a plain one and a pretty-printing one, each under two names, plus a
 * JsonParser that GenericSettingsManager reuses.
 */
package com.lanvalio.appkit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

public final class GsonUtils {
    
    public static final Gson mGson = new Gson();
    public static final Gson GSON = mGson;
    public static final Gson mGsonPretty = new GsonBuilder().setPrettyPrinting().create();
    public static final Gson GSON_PRETTY = mGsonPretty;
    public static final JsonParser mJsonParser = new JsonParser();
    
}
