/*
 * Gson deserializer for ImmutableSortedSet: it asks the context for a SortedSet with the same
 * element type argument, then copies that into an ImmutableSortedSet.
 */
package com.lanvalio.appkit.gson.immutable;

import com.google.common.collect.ImmutableSortedSet;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.SortedSet;

/**
 * Reads an ImmutableSortedSet from JSON: the elements are read as a SortedSet of the same type
 * arguments, then copied.
 */
public final class ImmutableSortedSetDeserializer implements JsonDeserializer<ImmutableSortedSet<?>> {

    @Override
    public ImmutableSortedSet<?> deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        // The cast needs a parameterized target type; a raw ImmutableSortedSet field would throw
        // ClassCastException here.
        final Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        final SortedSet<?> set = context.deserialize(json, TypeToken.getParameterized(SortedSet.class, arguments).getType());
        // copyOfSorted keeps the comparator and order of the set the context built, rather than
        // re-sorting.
        return ImmutableSortedSet.copyOfSorted(set);
    }
}
