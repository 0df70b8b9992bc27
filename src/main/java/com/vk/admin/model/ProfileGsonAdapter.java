/*
 * Lets Gson store an Attachment of any subclass and restore it as that subclass. serialize wraps
 * the object as {"type": class name, "properties": fields}, and deserialize reads the name back,
 * loads that class and hands the properties to Gson for it.
 */
package com.vk.admin.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ProfileGsonAdapter implements JsonSerializer<Attachment>, JsonDeserializer<Attachment> {

    @Override
    public JsonElement serialize(Attachment src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.add("type", new JsonPrimitive(src.getClass().getCanonicalName()));
        // Passing the runtime class instead of typeOfSrc writes the subclass's own fields.
        result.add("properties", context.serialize(src, src.getClass()));
        return result;
    }

    @Override
    public Attachment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        if (jsonObject == null) {
            return null;
        }
        JsonElement typeElement = jsonObject.get("type");
        String className = typeElement.getAsString();
        JsonElement element = jsonObject.get("properties");

        try {
            // The stored name is resolved with Class.forName; a name that does not resolve becomes
            // a JsonParseException.
            return context.deserialize(element, Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new JsonParseException("Unknown element type: " + className, e);
        }
    }
}
