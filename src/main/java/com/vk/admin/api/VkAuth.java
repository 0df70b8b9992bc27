/*
 * Builds the OAuth authorization address, asking for the mobile display and a token response. It
 * then pulls the access token and user id back out of the redirect address with regular
 * expressions.
 */
package com.vk.admin.api;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VkAuth {

    /**
     * The offline permission is appended only when asked for; all the other scopes are always
     * requested.
     */
    public static String getScope(boolean includeOffline) {
        return "notify,friends,photos,audio,video,pages,status,notes,messages,wall" +
                ",ads,docs,groups,notifications,stats,market" + (includeOffline ? ",offline" : "");
    }

    public static String getAuthUrl(String appId, String scope) {
        return "https://oauth.vk.com/authorize?client_id=" + appId + "&display=mobile&scope=" + scope +
                "&redirect_uri=" + URLEncoder.encode("https://oauth.vk.com/blank.html") + "&response_type=token&v=5.80";
    }

    public static String[] parseRedirectUrl(String url) throws Exception {
        // The token is taken up to the next '&', so it is found only when another parameter
        // follows it; a token at the end gives null, and the method throws.
        String access_token = findMatch(url, "access_token=(.*?)&");
        String user_id = findMatch(url, "user_id=(\\d*)");
        if (user_id == null || user_id.length() == 0 || access_token == null || access_token.length() == 0)
            throw new Exception("Redirect url parsing failed: " + url);
        // For example, "...#access_token=abc&expires_in=0&user_id=42" returns {"abc", "42"}.
        return new String[]{access_token, user_id};
    }

    /**
     * Returns capture group 1 of the first match, or null when nothing matches, so every regex
     * passed in needs a group.
     */
    public static String findMatch(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.find())
            return null;
        return matcher.toMatchResult().group(1);
    }
}
