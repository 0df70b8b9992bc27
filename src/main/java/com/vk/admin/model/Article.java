/*
 * Reads an article's text, title, cover image address and link from a JSON object, unwrapping a
 * "response" wrapper first.
 */
package com.vk.admin.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Article extends Attachment {

    private String text;
    private String url; // Картинка-обложка
    private String link; // Ссылка на статью
    private String title;

    public Article() {
    }


    @Override
    public String getTitle() {
        return null;
    }

    public String getUrl() {
        return url;
    }

    public String getArticleTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {

            if (json.has("response")) {
                // A response that is not an object makes getJSONObject throw JSONException.
                json = json.getJSONObject("response");
            }

            text = json.optString("text");
            title = json.optString("title");
            url = json.optString("src");
            if (!url.contains("http")) {
                url = "http://" + url;
            }
            link = json.optString("link");
        }
    }
}
