package com.lanvalio.appkit.gson.immutable;

import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Reads an ImmutableSet from JSON: the elements are read as a Set of the same type
 * arguments, then copied.
 */
public final class ImmutableSetDeserializer implements JsonDeserializer<ImmutableSet<?>> {

    @Override
    public ImmutableSet<?> deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        final Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        final Set<?> set = context.deserialize(json, TypeToken.getParameterized(Set.class, arguments).getType());
        return ImmutableSet.copyOf(set);
    }
}
