/*
 * A Gson serializer that replaces an ApiObjectWrapper with its payload, so the wrapper itself
 * never appears in the JSON.
 */
package com.honeywell.sentience.client.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.honeywell.sentience.client.model.ApiObjectWrapper;

import java.lang.reflect.Type;

public class ApiObjectWrapperSerializer implements JsonSerializer<ApiObjectWrapper> {
    @Override
    public JsonElement serialize(ApiObjectWrapper src, Type typeOfSrc, JsonSerializationContext context) {
        // A missing wrapper or payload becomes JSON null, and otherwise the context serializes the
        // payload by its runtime class.
        if (src == null || src.getObject() == null)
            return JsonNull.INSTANCE;
        else
            return context.serialize(src.getObject());
    }
}
