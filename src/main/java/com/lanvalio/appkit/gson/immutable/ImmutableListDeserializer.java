package com.lanvalio.appkit.gson.immutable;

import com.google.common.collect.ImmutableList;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Reads an ImmutableList from JSON: the elements are read as a List of the same type
 * arguments, then copied.
 */
public final class ImmutableListDeserializer implements JsonDeserializer<ImmutableList<?>> {

    @Override
    public ImmutableList<?> deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        final Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        final List<?> list = context.deserialize(json, TypeToken.getParameterized(List.class, arguments).getType());
        return ImmutableList.copyOf(list);
    }
}
