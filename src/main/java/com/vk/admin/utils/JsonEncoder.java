package com.vk.admin.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Turns the request data for the updates server into the text sent as its "data" parameter.
 */
public class JsonEncoder {

    private final Gson gson = new Gson();

    /**
     * Returns the object as JSON text, for example {"group_id":5,"device_name":"Pixel"}.
     */
    public String encode(JsonObject data, Context context) {
        // Gson's default output is compact, with no spaces or line breaks.
        return gson.toJson(data);
    }
}
