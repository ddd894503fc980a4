/*
 * Gson deserializer for ImmutableSortedMap: it asks the context for a SortedMap with the same key
 * and value type arguments, then copies that into an ImmutableSortedMap.
 */
package com.lanvalio.appkit.gson.immutable;

import com.google.common.collect.ImmutableSortedMap;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.SortedMap;

/**
 * Reads an ImmutableSortedMap from JSON: the elements are read as a SortedMap of the same type
 * arguments, then copied.
 */
public final class ImmutableSortedMapDeserializer implements JsonDeserializer<ImmutableSortedMap<?, ?>> {

    @Override
    public ImmutableSortedMap<?, ?> deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        // The cast needs a parameterized target type; a raw ImmutableSortedMap field would throw
        // ClassCastException here.
        final Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        final SortedMap<?, ?> map = context.deserialize(json, TypeToken.getParameterized(SortedMap.class, arguments).getType());
        // copyOfSorted keeps the comparator and order of the map the context built, rather than
        // re-sorting.
        return ImmutableSortedMap.copyOfSorted(map);
    }
}
