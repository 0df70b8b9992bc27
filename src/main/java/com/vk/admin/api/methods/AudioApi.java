/*
 * A singleton that builds a GET request for audio.get, whose reply is parsed into an ItemList of
 * Audio items; the request is returned unsent.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.Audio;
import com.vk.admin.api.model.audio.ItemList;

/**
 * Casual API helper
 */
public class AudioApi {
    private static final String methodPrefix = VkApi.baseUrl + "audio.";
    private static AudioApi instance;

    public static AudioApi getInstance() {
        if (instance == null) {
            instance = new AudioApi();
        }

        return instance;
    }

    public ApiRequest getAudios(RequestParams params) {
        return new ApiRequest().setup(methodPrefix + "get", params, ApiRequest.METHOD_GET, new ItemList(Audio.class));
    }
}
