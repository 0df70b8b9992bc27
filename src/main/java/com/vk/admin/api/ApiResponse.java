package com.vk.admin.api;

import com.vk.admin.api.error.ApiError;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 *  This is The Result Container
 *  of Requests to VK API
 **/
public class ApiResponse {
    public Object parser; 				/* Parser output container */
    public JSONObject json; 			/* The resulting data */
    public ArrayList<ApiError> errors; /* An array of errors if any */

    /**
     * True when a collected error's URL contains url and, if key is non-null, its key equals key.
     * Returns false when no errors were collected.
     */
    public boolean hasErrorMessage(String key, String url){
        if(errors != null){
            for(ApiError response : errors){
                if(response.getUrl().contains(url) && (key == null || response.getKey().equals(key))){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Matches like hasErrorMessage but by error code; null errors gives false.
     */
    public boolean hasErrorCode(String key, int code){
        if(errors != null){
            for(ApiError response : errors){
                /* Наш ответ найден если с сервера пришла ошибка с соответствующим кодом */
                /* и ключом запроса, либо во время запроса ключ не указывался, и мы */
                /* ищем ошибку только по параметрам. */
                if(response.getCode() == code && (key == null || response.getKey().equals(key))){
                    return true;
                }
            }
        }

        return false;
    }

}
