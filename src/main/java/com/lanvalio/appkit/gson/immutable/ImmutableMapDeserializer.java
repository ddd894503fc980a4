package com.lanvalio.appkit.gson.immutable;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reads an ImmutableMap from JSON: the elements are read as a Map of the same type
 * arguments, then copied.
 */
public final class ImmutableMapDeserializer implements JsonDeserializer<ImmutableMap<?, ?>> {

    @Override
    public ImmutableMap<?, ?> deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        final Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        final Map<?, ?> map = context.deserialize(json, TypeToken.getParameterized(Map.class, arguments).getType());
        return ImmutableMap.copyOf(map);
    }
}
