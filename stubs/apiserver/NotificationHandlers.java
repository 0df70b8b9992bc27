/* Stand-in for the app's own updates server (not the network's API, and not a rebuild of either): it
 * keeps per device and community the events that are pushed to the device, in the state's
 * "push_devices" list. Its methods take one form field "data", JSON text
 * {group_id, registration_id, device_id, device_name, package[, events]}, and answer at the top
 * level ({"settings":[..]}), as the app's settings screen reads them; serve() puts them at their
 * own address. */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * Handler methods are named after the method with its first dot as "_".
 */
public class NotificationHandlers {

    private static HttpServer server;

    /** updates.getEvents: {"settings":[event names]} stored for the device and community; empty when none. */
    public Object updates_getEvents(Call c) {
        JsonObject device = find(c, data(c));
        JsonArray settings = new JsonArray();
        if (device != null) {
            for (String name : State.text(device, "events").split(",")) {
                if (name.length() > 0) {
                    settings.add(name);
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("settings", settings);
        return out;
    }

    /** updates.setEvents: stores the device with its comma separated "events"; answers them as updates.getEvents does. */
    public Object updates_setEvents(Call c) {
        JsonObject data = data(c);
        if (!data.has("events") || data.get("events").isJsonNull()) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: events is undefined");
        }
        JsonObject device = find(c, data);
        if (device != null) {
            c.state.list("push_devices").remove(device);
        }
        c.state.list("push_devices").add(data);
        return updates_getEvents(c);
    }

    /** updates.disable: forgets the device for the community; answers the (now empty) events as updates.getEvents does. */
    public Object updates_disable(Call c) {
        JsonObject device = find(c, data(c));
        if (device == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: device is not registered");
        }
        c.state.list("push_devices").remove(device);
        return updates_getEvents(c);
    }

    /** The "data" field, checked: an existing community and a device id. */
    private static JsonObject data(Call c) {
        JsonObject data;
        try {
            data = JsonParser.parseString(c.req("data")).getAsJsonObject();
        } catch (RuntimeException e) {
            if (e instanceof Call.ApiException) {
                throw e;
            }
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: data is not a JSON object");
        }
        long gid = data.has("group_id") ? Math.abs(State.num(data, "group_id")) : 0;
        if (gid == 0 || c.state.group(gid) == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: group_id is invalid");
        }
        if (State.text(data, "device_id").length() == 0) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: device_id is undefined");
        }
        return data;
    }

    private static JsonObject find(Call c, JsonObject data) {
        for (Iterator<JsonElement> it = c.state.list("push_devices").iterator(); it.hasNext(); ) {
            JsonObject d = it.next().getAsJsonObject();
            if (Math.abs(State.num(d, "group_id")) == Math.abs(State.num(data, "group_id"))
                    && State.text(d, "device_id").equals(State.text(data, "device_id"))) {
                return d;
            }
        }
        return null;
    }

    /**
     * Starts (once) the updates server's own address, "http://127.0.0.1:PORT/", whose paths are the
     * method names; it runs them through the API stand-in's dispatch (same state and tokens) and
     * answers the result at the top level, or the error object.
     */
    public static synchronized String serve(final ApiServer api) {
        try {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) {
                        answer(api, exchange);
                    }
                });
                server.start();
            }
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        } catch (Exception e) {
            throw new IllegalStateException("Updates server stand-in cannot start: " + e, e);
        }
    }

    private static void answer(ApiServer api, HttpExchange exchange) {
        try {
            String method = exchange.getRequestURI().getPath().substring(1);
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = ApiServer.parse(query == null ? "" : query);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                body.write(buf, 0, n);
            }
            params.putAll(ApiServer.parse(new String(body.toByteArray(), StandardCharsets.UTF_8)));
            JsonObject out = method.startsWith("updates.") ? api.call(method, params) : null;
            byte[] text = (out == null ? "{\"error\":{\"error_code\":3,\"error_msg\":\"Unknown method passed\"}}"
                    : (out.has("response") ? out.get("response") : out).toString()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, text.length);
            OutputStream o = exchange.getResponseBody();
            o.write(text);
            o.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }
}
