/* Stand-in for the social network's API server (not a rebuild of it): community statistics
 * (execute.getGroupStats, stats.getPostReach, stats.trackEvents) and the ads cabinet (ads.*,
 * execute.getAds*, execute.getAd, execute.getAdStats), answered from and written to the data file's
 * "group_stats", "post_reach", "ads_accounts", "ads_clients", "ads_campaigns", "ads_ads" and "ads_stats". */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Daily figures carry "ago", the number of days before today they belong to, so the sample stays
 * current: a community's day is {"group_id","ago", flat counters, arrays of {"value","name","visitors"}};
 * an ads day is {"type":"campaign"|"ad","id","ago","spent","impressions","clicks","reach"}.
 * "ads_accounts" holds one entry a user and account: the account's office users and their roles.
 */
public class StatsAdsHandlers {

    /**
     * execute.getGroupStats: one entry a day from date_to back to date_from (the data's counters, or
     * none on a day it lacks), and with posts=1 the wall's posts from offset with their reach.
     */
    public Object execute_getGroupStats(Call c) {
        long group = Math.abs(c.reqLng("group_id"));
        if (c.state.group(group) == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: group_id is invalid");
        }
        c.needLevel(group, 1);
        JsonObject out = new JsonObject();
        if (c.has("date_from") || !c.has("offset")) {
            LocalDate from = date(c, "date_from", LocalDate.now().minusDays(7));
            LocalDate to = date(c, "date_to", LocalDate.now());
            JsonArray days = new JsonArray();
            for (LocalDate d = to; !d.isBefore(from); d = d.minusDays(1)) {
                JsonObject day = new JsonObject();
                day.addProperty("day", d.toString());
                for (JsonObject s : c.state.where("group_stats", "group_id", group)) {
                    if (State.num(s, "ago") == ChronoUnit.DAYS.between(d, LocalDate.now())) {
                        for (String key : s.keySet()) {
                            if (!key.equals("group_id") && !key.equals("ago")) {
                                day.add(key, s.get(key).deepCopy());
                            }
                        }
                    }
                }
                days.add(day);
            }
            out.add("stats", days);
        }
        if (c.flag("posts")) {
            List<JsonObject> posts = new ArrayList<JsonObject>(c.state.where("posts", "owner_id", -group));
            Collections.sort(posts, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Long.compare(State.num(b, "date"), State.num(a, "date"));
                }
            });
            JsonArray items = new JsonArray();
            int offset = c.num("offset", 0);
            for (int i = offset; i < posts.size() && i < offset + c.num("count", 20); i++) {
                JsonObject post = c.state.postView(posts.get(i), c.me);
                post.add("stats", reach(c, -group, State.num(posts.get(i), "id")));
                items.add(post);
            }
            out.add("posts", items);
        }
        return out;
    }

    /** stats.getPostReach: the post's reach, as a one-item array. */
    public Object stats_getPostReach(Call c) {
        long owner = c.reqLng("owner_id");
        if (owner < 0) {
            c.needLevel(-owner, 1);
        }
        if (c.state.owned("posts", owner, c.reqLng("post_id")) == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: post_id is invalid");
        }
        return reach(c, owner, c.reqLng("post_id"));
    }

    /** stats.trackEvents: the app's usage events, kept under "tracked_events". */
    public Object stats_trackEvents(Call c) {
        JsonObject event = new JsonObject();
        event.addProperty("user_id", c.me);
        event.addProperty("events", c.str("events", ""));
        c.state.list("tracked_events").add(event);
        return 1;
    }

    /** ads.getAccounts: the ads accounts the user may open. */
    public Object ads_getAccounts(Call c) {
        JsonArray out = new JsonArray();
        for (JsonObject a : c.state.where("ads_accounts", "user_id", c.me)) {
            JsonObject v = a.deepCopy();
            v.remove("user_id");
            v.remove("budget");
            out.add(v);
        }
        return out;
    }

    /**
     * execute.getAdsCampaignsList: the campaigns of the account (or of its client), each with
     * today's figures, the account's budget and what it spent today and yesterday.
     */
    public Object execute_getAdsCampaignsList(Call c) {
        JsonObject account = access(c, false);
        long client = c.lng("client_id", 0);
        JsonArray campaigns = new JsonArray();
        JsonArray stats = new JsonArray();
        JsonArray today = new JsonArray();
        JsonArray yesterday = new JsonArray();
        for (JsonObject camp : campaigns(c, client)) {
            campaigns.add(strip(camp));
            stats.add(statsOf(c, "campaign", State.num(camp, "id"), 0, 0));
            today.add(statsOf(c, "campaign", State.num(camp, "id"), 0, 0).get("stats"));
            yesterday.add(statsOf(c, "campaign", State.num(camp, "id"), 1, 1).get("stats"));
        }
        JsonObject out = new JsonObject();
        out.add("campaigns", campaigns);
        out.add("stats", stats);
        if (client == 0 && account.has("budget")) {
            out.addProperty("budget", State.text(account, "budget"));
        }
        out.add("stats_today", today);
        out.add("stats_yesterday", yesterday);
        return out;
    }

    /** execute.getAdsClientsList: the agency's clients with what their campaigns spent. */
    public Object execute_getAdsClientsList(Call c) {
        JsonObject account = access(c, false);
        JsonArray clients = new JsonArray();
        JsonArray today = new JsonArray();
        JsonArray yesterday = new JsonArray();
        JsonArray month = new JsonArray();
        for (JsonObject client : c.state.where("ads_clients", "account_id", State.num(account, "account_id"))) {
            JsonObject v = strip(client);
            v.addProperty("campaigns_count", campaigns(c, State.num(client, "id")).size());
            clients.add(v);
            for (JsonObject camp : campaigns(c, State.num(client, "id"))) {
                today.add(statsOf(c, "campaign", State.num(camp, "id"), 0, 0).get("stats"));
                yesterday.add(statsOf(c, "campaign", State.num(camp, "id"), 1, 1).get("stats"));
                month.add(statsOf(c, "campaign", State.num(camp, "id"), 0, 30).get("stats"));
            }
        }
        JsonObject out = new JsonObject();
        out.add("clients", clients);
        if (account.has("budget")) {
            out.addProperty("budget", State.text(account, "budget"));
        }
        out.add("stats_today", today);
        out.add("stats_yesterday", yesterday);
        out.add("stats_month", month);
        return out;
    }

    /** execute.getAdsList: a campaign's ads with today's figures and layouts, headed by the campaign. */
    public Object execute_getAdsList(Call c) {
        access(c, false);
        JsonObject camp = campaign(c, c.reqLng("campaign_id"));
        JsonArray ads = new JsonArray();
        JsonArray stats = new JsonArray();
        JsonArray layouts = new JsonArray();
        for (JsonObject ad : c.state.where("ads_ads", "campaign_id", State.num(camp, "id"))) {
            ads.add(strip(ad));
            stats.add(statsOf(c, "ad", State.num(ad, "id"), 0, 0));
            layouts.add(layout(ad));
        }
        JsonObject out = new JsonObject();
        out.add("ads", ads);
        out.add("stats", stats);
        out.add("layouts", layouts);
        JsonArray campaigns = new JsonArray();
        campaigns.add(strip(camp));
        out.add("campaign", campaigns);
        JsonArray campaignStats = new JsonArray();
        campaignStats.add(statsOf(c, "campaign", State.num(camp, "id"), 0, 0));
        out.add("campaign_stats", campaignStats);
        return out;
    }

    /** execute.getAd: one ad with its layout, today's figures and its targeting. */
    public Object execute_getAd(Call c) {
        access(c, false);
        JsonObject ad = ad(c, c.reqLng("ad_id"));
        JsonObject out = new JsonObject();
        out.add("ad", strip(ad));
        out.add("ad_layout", layout(ad));
        out.add("ad_stats", statsOf(c, "ad", State.num(ad, "id"), 0, 0));
        if (ad.has("target")) {
            JsonObject target = ad.getAsJsonObject("target").deepCopy();
            target.addProperty("id", State.num(ad, "id"));
            target.addProperty("campaign_id", State.num(ad, "campaign_id"));
            out.add("ad_target", target);
        }
        return out;
    }

    /** ads.getStatistics: the figures of the campaigns or ads by day (or month) from date_from to date_to. */
    public Object ads_getStatistics(Call c) {
        access(c, false);
        return statistics(c);
    }

    /** execute.getAdStats: ads.getStatistics of one ad as {"stats":[..]}. */
    public Object execute_getAdStats(Call c) {
        access(c, false);
        JsonObject out = new JsonObject();
        out.add("stats", statistics(c));
        return out;
    }

    /**
     * ads.updateCampaigns: status, limits and dates of campaigns; one result a campaign, an
     * error object in its place when the campaign is not in the account.
     */
    public Object ads_updateCampaigns(Call c) {
        access(c, true);
        return update(c, "ads_campaigns", "campaign_id", new String[]{"status", "day_limit", "all_limit", "start_time", "stop_time", "name"});
    }

    /** ads.updateAds: status, limits and prices of ads. */
    public Object ads_updateAds(Call c) {
        access(c, true);
        return update(c, "ads_ads", "ad_id", new String[]{"status", "day_limit", "all_limit", "cpm", "cpc", "name"});
    }

    /** ads.getClientPaymentLink: the address of the page that takes a payment of amount into the account. */
    public Object ads_getClientPaymentLink(Call c) {
        access(c, false);
        long amount = c.reqLng("amount");
        if (amount <= 0)
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: amount is invalid");
        // The link points at this server's own "pay" address, not at the network's payment page,
        // and nothing here ever credits the amount to the account.
        return c.state.host + "pay?account_id=" + c.reqLng("account_id") + "&amount=" + amount;
    }

    /** ads.updateClients: limits of an agency's clients. */
    public Object ads_updateClients(Call c) {
        access(c, true);
        return update(c, "ads_clients", "client_id", new String[]{"day_limit", "all_limit", "name"});
    }

    /**
     * execute.getAdsCabinetSettings: the account's office users, each with its role, and their
     * profiles.
     */
    public Object execute_getAdsCabinetSettings(Call c) {
        JsonObject account = access(c, false);
        long id = State.num(account, "account_id");
        JsonArray users = new JsonArray();
        JsonArray profiles = new JsonArray();
        for (JsonObject a : c.state.where("ads_accounts", "account_id", id)) {
            JsonObject access = new JsonObject();
            access.addProperty("client_id", String.valueOf(id));
            access.addProperty("role", State.text(a, "access_role"));
            JsonArray accesses = new JsonArray();
            accesses.add(access);
            JsonObject user = new JsonObject();
            user.addProperty("user_id", State.num(a, "user_id"));
            user.add("accesses", accesses);
            users.add(user);
            profiles.add(c.state.userView(c.state.user(State.num(a, "user_id"))));
        }
        JsonObject out = new JsonObject();
        out.addProperty("account_id", String.valueOf(id));
        out.add("users", users);
        out.add("profiles", profiles);
        return out;
    }

    /** ads.addOfficeUsers: gives users a role in the account (admin, manager or reports); one true a user. */
    public Object ads_addOfficeUsers(Call c) {
        JsonObject account = access(c, true);
        if (!"admin".equals(State.text(account, "access_role"))) {
            throw new Call.ApiException(600, "Permission denied. You have no access to operations specified with given object(s)");
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : data(c)) {
            JsonObject item = e.getAsJsonObject();
            long userId = State.num(item, "user_id");
            String role = State.text(item, "role");
            if (c.state.user(userId) == null || !(role.equals("admin") || role.equals("manager") || role.equals("reports"))) {
                throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: data is invalid");
            }
            JsonObject entry = officeEntry(c, State.num(account, "account_id"), userId);
            if (entry == null) {
                entry = account.deepCopy();
                entry.remove("budget");
                entry.addProperty("user_id", userId);
                c.state.list("ads_accounts").add(entry);
            }
            entry.addProperty("access_role", role);
            out.add(true);
        }
        return out;
    }

    /** ads.removeOfficeUsers: takes the users' access to the account away. */
    public Object ads_removeOfficeUsers(Call c) {
        JsonObject account = access(c, true);
        if (!"admin".equals(State.text(account, "access_role"))) {
            throw new Call.ApiException(600, "Permission denied. You have no access to operations specified with given object(s)");
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : JsonParser.parseString(c.req("ids")).getAsJsonArray()) {
            JsonObject entry = officeEntry(c, State.num(account, "account_id"), e.getAsLong());
            out.add(entry != null);
            if (entry != null) {
                c.state.list("ads_accounts").remove(entry);
            }
        }
        return out;
    }

    private static JsonObject officeEntry(Call c, long accountId, long userId) {
        for (JsonObject a : c.state.where("ads_accounts", "account_id", accountId)) {
            if (State.num(a, "user_id") == userId) {
                return a;
            }
        }
        return null;
    }

    /** The caller's entry of the account_id parameter; error 600 without access, or for changes with the "reports" role. */
    private static JsonObject access(Call c, boolean change) {
        JsonObject entry = officeEntry(c, c.reqLng("account_id"), c.me);
        if (entry == null || (change && "reports".equals(State.text(entry, "access_role")))) {
            throw new Call.ApiException(600, "Permission denied. You have no access to operations specified with given object(s)");
        }
        if (c.has("client_id") && c.lng("client_id", 0) != 0 && !ownsClient(c, State.num(entry, "account_id"), c.lng("client_id", 0))) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: client_id is invalid");
        }
        return entry;
    }

    private static boolean ownsClient(Call c, long accountId, long clientId) {
        JsonObject client = c.state.find("ads_clients", "id", clientId);
        return client != null && State.num(client, "account_id") == accountId;
    }

    /** The campaigns of the account_id parameter, of the client (0: the account's own). */
    private static List<JsonObject> campaigns(Call c, long client) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject camp : c.state.where("ads_campaigns", "account_id", c.reqLng("account_id"))) {
            if (State.num(camp, "client_id") == client) {
                out.add(camp);
            }
        }
        return out;
    }

    /** A campaign of the account_id parameter, and of its client_id when one is given. */
    private static JsonObject campaign(Call c, long id) {
        for (JsonObject camp : c.state.where("ads_campaigns", "account_id", c.reqLng("account_id"))) {
            if (State.num(camp, "id") == id && (!c.has("client_id") || c.lng("client_id", 0) == State.num(camp, "client_id"))) {
                return camp;
            }
        }
        throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: campaign_id is invalid");
    }

    private static JsonObject ad(Call c, long id) {
        JsonObject ad = c.state.find("ads_ads", "id", id);
        if (ad == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: ad_id is invalid");
        }
        campaign(c, State.num(ad, "campaign_id"));
        return ad;
    }

    /** An object without the stand-in's own keys (account and client ids, layout and targeting). */
    private static JsonObject strip(JsonObject o) {
        JsonObject v = o.deepCopy();
        for (String key : new String[]{"account_id", "client_id", "layout", "target"}) {
            v.remove(key);
        }
        return v;
    }

    private static JsonObject layout(JsonObject ad) {
        JsonObject layout = ad.has("layout") ? ad.getAsJsonObject("layout").deepCopy() : new JsonObject();
        layout.addProperty("id", String.valueOf(State.num(ad, "id")));
        layout.addProperty("campaign_id", State.num(ad, "campaign_id"));
        layout.addProperty("ad_format", State.num(ad, "ad_format"));
        layout.addProperty("cost_type", State.num(ad, "cost_type"));
        return layout;
    }

    /** {"id","type","stats":[days]} of a campaign or ad, the days from fromAgo to toAgo days before today. */
    private static JsonObject statsOf(Call c, String type, long id, int toAgo, int fromAgo) {
        return statsOf(c, type, id, LocalDate.now().minusDays(fromAgo), LocalDate.now().minusDays(toAgo), false);
    }

    private static JsonObject statsOf(Call c, String type, long id, LocalDate from, LocalDate to, boolean byMonth) {
        JsonArray days = new JsonArray();
        JsonObject monthSum = null;
        List<JsonObject> stats = c.state.where("ads_stats", "id", id);
        // in time order, oldest first, as the API answers
        Collections.sort(stats, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(State.num(b, "ago"), State.num(a, "ago"));
            }
        });
        for (JsonObject s : stats) {
            LocalDate day = LocalDate.now().minusDays(State.num(s, "ago"));
            if (!type.equals(State.text(s, "type")) || day.isBefore(from) || day.isAfter(to)) {
                continue;
            }
            JsonObject v = s.deepCopy();
            v.remove("type");
            v.remove("id");
            v.remove("ago");
            if (byMonth) {
                String month = day.toString().substring(0, 7);
                if (monthSum == null || !month.equals(State.text(monthSum, "month"))) {
                    monthSum = new JsonObject();
                    monthSum.addProperty("month", month);
                    days.add(monthSum);
                }
                for (String key : new String[]{"impressions", "clicks", "reach"}) {
                    monthSum.addProperty(key, State.num(monthSum, key) + State.num(v, key));
                }
                double spent = (monthSum.has("spent") ? monthSum.get("spent").getAsDouble() : 0) + (v.has("spent") ? v.get("spent").getAsDouble() : 0);
                monthSum.addProperty("spent", String.format(java.util.Locale.US, "%.2f", spent));
            } else {
                v.addProperty("day", day.toString());
                days.add(v);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("type", type);
        out.add("stats", days);
        return out;
    }

    /** One {"id","type","stats"} a listed id, for period day or month between date_from and date_to. */
    private static JsonArray statistics(Call c) {
        String type = c.req("ids_type");
        if (!type.equals("campaign") && !type.equals("ad")) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: ids_type is invalid");
        }
        // Any period other than "month" is answered day by day here, unlike ads.getStatistics,
        // which also takes week, year and overall.
        boolean byMonth = c.str("period", "day").equals("month");
        LocalDate from = byMonth ? month(c, "date_from", LocalDate.now().minusYears(1)) : date(c, "date_from", LocalDate.now().minusDays(7));
        LocalDate to = byMonth ? month(c, "date_to", LocalDate.now()).plusMonths(1).minusDays(1) : date(c, "date_to", LocalDate.now());
        JsonArray out = new JsonArray();
        for (String id : c.list("ids")) {
            long n = Long.parseLong(id);
            if (type.equals("campaign")) {
                campaign(c, n);
            } else {
                ad(c, n);
            }
            out.add(statsOf(c, type, n, from, to, byMonth));
        }
        return out;
    }

    /** Applies each item of the data parameter (a JSON array) to the object its id key names. */
    private static JsonArray update(Call c, String list, String idKey, String[] fields) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data(c)) {
            JsonObject item = e.getAsJsonObject();
            long id = State.num(item, idKey);
            JsonObject target = c.state.find(list, "id", id);
            boolean mine;
            try {
                mine = target != null && (list.equals("ads_clients") ? ownsClient(c, c.reqLng("account_id"), id)
                        : list.equals("ads_ads") ? ad(c, id) != null : campaign(c, id) != null);
            } catch (Call.ApiException notMine) {
                mine = false;
            }
            JsonObject result = new JsonObject();
            result.addProperty("id", id);
            long dayLimit = item.has("day_limit") ? item.get("day_limit").getAsLong() : 0;
            long allLimit = item.has("all_limit") ? item.get("all_limit").getAsLong() : 0;
            if (!mine) {
                result.addProperty("error_code", 100);
                result.addProperty("error_desc", "One of the parameters specified was missing or invalid: " + idKey + " is invalid");
            } else if ((dayLimit > 0 && dayLimit < 100) || (allLimit > 0 && allLimit < 100)) {
                result.addProperty("error_code", 603);
                result.addProperty("error_desc", "Some ads error occured: limit must be at least 100");
            } else {
                for (String f : fields) {
                    if (item.has(f)) {
                        target.add(f, item.get(f).deepCopy());
                    }
                }
            }
            out.add(result);
        }
        return out;
    }

    private static JsonArray data(Call c) {
        try {
            return JsonParser.parseString(c.req("data")).getAsJsonArray();
        } catch (RuntimeException e) {
            if (e instanceof Call.ApiException) {
                throw e;
            }
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: data is invalid");
        }
    }

    private static JsonArray reach(Call c, long owner, long postId) {
        JsonArray out = new JsonArray();
        for (JsonObject r : c.state.where("post_reach", "owner_id", owner)) {
            if (State.num(r, "post_id") == postId) {
                JsonObject v = r.deepCopy();
                v.remove("owner_id");
                v.remove("post_id");
                out.add(v);
            }
        }
        if (out.size() == 0) {
            out.add(new JsonObject());
        }
        return out;
    }

    private static LocalDate date(Call c, String name, LocalDate def) {
        try {
            return c.has(name) ? LocalDate.parse(c.req(name)) : def;
        } catch (DateTimeParseException e) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: " + name + " is invalid");
        }
    }

    private static LocalDate month(Call c, String name, LocalDate def) {
        try {
            return c.has(name) ? LocalDate.parse(c.req(name) + "-01") : def.withDayOfMonth(1);
        } catch (DateTimeParseException e) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: " + name + " is invalid");
        }
    }
}
