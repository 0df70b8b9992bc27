/* Stand-in for the social network's API server (not a rebuild of it): one API call, its parameters
 * and the signed-in user, as the handlers of ApiServer read them. */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One call to a method: the parameters (query string and form fields), the user the token belongs
 * to and the state the handlers read and change.
 */
public class Call {

    /**
     * An API error; the server answers it as {"error":{"error_code":..,"error_msg":..}}.
     */
    public static class ApiException extends RuntimeException {
        final int code;
        final Map<String, String> extra = new LinkedHashMap<String, String>();

        public ApiException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public final String method;
    public final Map<String, String> params;
    public final State state;
    /** The user the access token belongs to. */
    public final long me;
    /** Within execute: the methods of the script that failed, answered beside "response" as "execute_errors". */
    final JsonArray executeErrors = new JsonArray();

    Call(String method, Map<String, String> params, State state, long me) {
        this.method = method;
        this.params = params;
        this.state = state;
        this.me = me;
    }

    public boolean has(String name) {
        String v = params.get(name);
        return v != null && v.length() > 0;
    }

    public String str(String name, String def) {
        return has(name) ? params.get(name) : def;
    }

    /** A required parameter: error 100 when it is missing. */
    public String req(String name) {
        if (!has(name)) {
            throw new ApiException(100, "One of the parameters specified was missing or invalid: " + name + " is undefined");
        }
        return params.get(name);
    }

    public long lng(String name, long def) {
        if (!has(name)) {
            return def;
        }
        try {
            return Long.parseLong(params.get(name).trim());
        } catch (NumberFormatException e) {
            throw new ApiException(100, "One of the parameters specified was missing or invalid: " + name + " not integer");
        }
    }

    public long reqLng(String name) {
        req(name);
        return lng(name, 0);
    }

    public int num(String name, int def) {
        return (int) lng(name, def);
    }

    public boolean flag(String name) {
        return lng(name, 0) == 1;
    }

    /** A comma separated list of words, empty when the parameter is absent. */
    public List<String> list(String name) {
        List<String> out = new ArrayList<String>();
        if (has(name)) {
            for (String s : params.get(name).split(",")) {
                if (s.trim().length() > 0) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    /** The community a group_id parameter names, checked to exist; 0 when absent. */
    public long groupId() {
        if (!has("group_id")) {
            return 0;
        }
        long id = Math.abs(lng("group_id", 0));
        if (state.group(id) == null) {
            throw new ApiException(100, "One of the parameters specified was missing or invalid: group_id is invalid");
        }
        return id;
    }

    /** Within execute: a method of the script failed with the API's error; the script goes on with false in its place. */
    public void executeError(String failed, int code, String msg) {
        JsonObject e = new JsonObject();
        e.addProperty("method", failed);
        e.addProperty("error_code", code);
        e.addProperty("error_msg", msg);
        executeErrors.add(e);
    }

    /** Throws error 15 unless the user manages the community at the given level or above. */
    public void needLevel(long groupId, int level) {
        if (state.adminLevel(groupId, me) < level) {
            throw new ApiException(15, "Access denied: no access to this community");
        }
    }
}
