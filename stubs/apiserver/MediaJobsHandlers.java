/* Stand-in for the social network's API server (not a rebuild of it): the photo album, photo page,
 * video, document and place methods of the media screens, answered from and written to the data
 * file's "albums", "photos", "photo_comments", "videos", "video_albums", "video_comments", "docs",
 * "places" and "reports". */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Photos and videos without picture URLs in the data file get the server's blank picture.
 */
public class MediaJobsHandlers {

    /**
     * execute.getAlbumsCarousel: {"albums":{count,items},"list":[photos of each album],"offset",
     * "owner_id","group"} for owner_id, a page of albums from offset.
     */
    public Object execute_getAlbumsCarousel(Call c) {
        long owner = c.lng("owner_id", c.me);
        JsonObject albums = (JsonObject) new MediaHandlers().photos_getAlbums(c);
        JsonArray list = new JsonArray();
        for (JsonElement a : albums.getAsJsonArray("items")) {
            list.add(photosOf(c, owner, State.num(a.getAsJsonObject(), "id"), c.flag("rev")));
        }
        JsonObject out = new JsonObject();
        out.add("albums", albums);
        out.add("list", list);
        out.addProperty("offset", albums.getAsJsonArray("items").size());
        out.addProperty("owner_id", owner);
        if (owner < 0 && c.state.group(-owner) != null) {
            out.add("group", c.state.groupView(c.state.group(-owner), c.me));
        }
        return out;
    }

    /** photos.createAlbum: a new album of the user, or of group_id for its editors; answers it. */
    public Object photos_createAlbum(Call c) {
        long owner = c.me;
        if (c.has("group_id")) {
            c.needLevel(c.groupId(), 2);
            owner = -c.groupId();
        }
        JsonObject album = new JsonObject();
        album.addProperty("id", c.state.nextId("albums"));
        album.addProperty("owner_id", owner);
        album.addProperty("title", c.req("title"));
        album.addProperty("description", c.str("description", ""));
        album.addProperty("created", c.state.now());
        album.addProperty("updated", c.state.now());
        c.state.list("albums").add(album);
        JsonObject out = album.deepCopy();
        out.addProperty("size", 0);
        return out;
    }

    /** photos.editAlbum: new title and description of an album. */
    public Object photos_editAlbum(Call c) {
        JsonObject album = album(c);
        album.addProperty("title", c.str("title", State.text(album, "title")));
        album.addProperty("description", c.str("description", State.text(album, "description")));
        album.addProperty("updated", c.state.now());
        return 1;
    }

    /** photos.deleteAlbum: removes the album and its photos. */
    public Object photos_deleteAlbum(Call c) {
        JsonObject album = album(c);
        long owner = State.num(album, "owner_id");
        c.state.list("albums").remove(album);
        for (JsonObject p : c.state.where("photos", "owner_id", owner)) {
            if (State.num(p, "album_id") == State.num(album, "id")) {
                c.state.list("photos").remove(p);
            }
        }
        return 1;
    }

    /** photos.getAll: every photo of the owner, newest first. */
    public Object photos_getAll(Call c) {
        return GroupHandlers.page(c, photosOf(c, c.lng("owner_id", c.me), 0, true).getAsJsonArray("items"));
    }

    /**
     * execute.getPhoto: {"group":[..] or "user":[..] (the owner),"item":[photo],"liked_users",
     * "comments":{count,items,profiles,groups},"album"}.
     */
    public Object execute_getPhoto(Call c) {
        long owner = c.lng("owner_id", c.me);
        JsonObject photo = photo(c, owner, c.reqLng("photo_id"));
        JsonObject out = new JsonObject();
        owners(c, out, owner);
        JsonArray item = new JsonArray();
        item.add(photoView(c, photo));
        out.add("item", item);
        out.add("liked_users", likedUsers(c, photo));
        out.add("comments", photos_getComments(c));
        JsonObject album = c.state.owned("albums", owner, State.num(photo, "album_id"));
        if (album != null) {
            out.add("album", album.deepCopy());
        }
        return out;
    }

    /** photos.getComments: the comments of a photo, with their authors. */
    public JsonObject photos_getComments(Call c) {
        long owner = c.lng("owner_id", c.me);
        photo(c, owner, c.reqLng("photo_id"));
        return comments(c, "photo_comments", owner, "photo_id", c.reqLng("photo_id"));
    }

    /** photos.createComment: stores a comment under a photo. */
    public Object photos_createComment(Call c) {
        long owner = c.lng("owner_id", c.me);
        photo(c, owner, c.reqLng("photo_id"));
        return createComment(c, "photo_comments", owner, "photo_id", c.reqLng("photo_id"));
    }

    /** photos.deleteComment: removes a comment of a photo. */
    public Object photos_deleteComment(Call c) {
        return deleteComment(c, "photo_comments");
    }

    /** photos.delete: removes a photo of the caller, of the caller's upload, or of a community the caller edits. */
    public Object photos_delete(Call c) {
        long owner = c.lng("owner_id", c.me);
        JsonObject photo = photo(c, owner, c.reqLng("photo_id"));
        if (owner != c.me && State.num(photo, "user_id") != c.me) {
            c.needLevel(-owner, 2);
        }
        c.state.list("photos").remove(photo);
        for (JsonObject comment : c.state.where("photo_comments", "owner_id", owner)) {
            if (State.num(comment, "photo_id") == State.num(photo, "id")) {
                c.state.list("photo_comments").remove(comment);
            }
        }
        return 1;
    }

    /** photos.getUserPhotos: the photos whose "tags" name user_id (the caller when absent). */
    public Object photos_getUserPhotos(Call c) {
        JsonPrimitive user = new JsonPrimitive(c.lng("user_id", c.me));
        JsonArray items = new JsonArray();
        for (JsonElement e : c.state.list("photos")) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("tags") && p.getAsJsonArray("tags").contains(user)) {
                items.add(photoView(c, p));
            }
        }
        return GroupHandlers.page(c, items);
    }

    /**
     * execute.getPhotosToPick: {"albums":{count,items} (album 0, all photos, first),"photos":{count,items}}
     * of owner_id; the photos of album_id, of every album for 0.
     */
    public Object execute_getPhotosToPick(Call c) {
        long owner = c.lng("owner_id", c.me);
        JsonObject albums = (JsonObject) new MediaHandlers().photos_getAlbums(c);
        JsonObject all = new JsonObject();
        all.addProperty("id", 0);
        all.addProperty("owner_id", owner);
        all.addProperty("title", "");
        all.addProperty("size", c.state.where("photos", "owner_id", owner).size());
        JsonArray items = new JsonArray();
        items.add(all);
        items.addAll(albums.getAsJsonArray("items"));
        albums.add("items", items);
        albums.addProperty("count", items.size());
        JsonObject out = new JsonObject();
        out.add("albums", albums);
        out.add("photos", photosOf(c, owner, c.lng("album_id", 0), c.flag("rev")));
        return out;
    }

    /**
     * execute.getVideosNew: {"added":{count,items},"uploaded":{count,items},"albums":{count,items},
     * "group"} for owner_id.
     */
    public Object execute_getVideosNew(Call c) {
        long owner = c.lng("owner_id", c.me);
        JsonObject out = new JsonObject();
        JsonArray all = new JsonArray();
        JsonArray added = new JsonArray();
        for (JsonElement e : c.state.list("videos")) {
            JsonObject v = e.getAsJsonObject();
            if (State.num(v, "owner_id") == owner) {
                all.add(videoView(c, v));
            }
            if (State.num(v, "owner_id") == owner || v.has("added_by") && v.getAsJsonArray("added_by").contains(new JsonPrimitive(owner))) {
                added.add(videoView(c, v));
            }
        }
        out.add("added", GroupHandlers.page(c, added));
        out.add("uploaded", GroupHandlers.page(c, all));
        out.add("albums", (JsonObject) video_getAlbums(c));
        if (owner < 0 && c.state.group(-owner) != null) {
            out.add("group", c.state.groupView(c.state.group(-owner), c.me));
        }
        return out;
    }

    /** video.get: the videos of owner_id (of album_id when given) or those named by "videos". */
    public Object video_get(Call c) {
        JsonArray items = new JsonArray();
        if (c.has("videos")) {
            for (String key : c.list("videos")) {
                String[] ids = key.split("_");
                JsonObject v = ids.length >= 2 ? c.state.owned("videos", Long.parseLong(ids[0]), Long.parseLong(ids[1])) : null;
                if (v != null) {
                    items.add(videoView(c, v));
                }
            }
        } else {
            for (JsonObject v : c.state.where("videos", "owner_id", c.lng("owner_id", c.me))) {
                if (!c.has("album_id") || inAlbum(v, c.lng("album_id", 0))) {
                    items.add(videoView(c, v));
                }
            }
        }
        return GroupHandlers.page(c, items);
    }

    /** video.search: videos (of owner_id, else of every owner) whose title or description contains q. */
    public Object video_search(Call c) {
        JsonArray items = new JsonArray();
        for (JsonObject v : c.state.search("videos", c.str("q", ""), "title", "description")) {
            if (!c.has("owner_id") || State.num(v, "owner_id") == c.lng("owner_id", 0)) {
                items.add(videoView(c, v));
            }
        }
        return GroupHandlers.page(c, items);
    }

    /** video.getAlbums: the video albums of owner_id. */
    public Object video_getAlbums(Call c) {
        return videoAlbums(c, c.lng("owner_id", c.me));
    }

    private static JsonObject videoAlbums(Call c, long owner) {
        JsonArray items = new JsonArray();
        for (JsonObject a : c.state.where("video_albums", "owner_id", owner)) {
            JsonObject v = a.deepCopy();
            int count = 0;
            for (JsonObject video : c.state.where("videos", "owner_id", owner)) {
                count += inAlbum(video, State.num(a, "id")) ? 1 : 0;
            }
            v.addProperty("count", count);
            items.add(v);
        }
        return GroupHandlers.page(c, items);
    }

    /**
     * execute.getVideo: {"group":[..] or "user":[..] (the owner),"item":[video],"liked_users",
     * "comments":{count,items,profiles,groups}}.
     */
    public Object execute_getVideo(Call c) {
        long owner = c.lng("owner_id", c.me);
        long id = c.has("item_id") ? c.reqLng("item_id") : c.reqLng("video_id");
        JsonObject video = video(c, owner, id);
        JsonObject out = new JsonObject();
        owners(c, out, owner);
        JsonArray item = new JsonArray();
        item.add(videoView(c, video));
        out.add("item", item);
        out.add("liked_users", likedUsers(c, video));
        out.add("comments", comments(c, "video_comments", owner, "video_id", id));
        return out;
    }

    /** video.getComments: the comments of a video, with their authors. */
    public Object video_getComments(Call c) {
        long owner = c.lng("owner_id", c.me);
        video(c, owner, c.reqLng("video_id"));
        return comments(c, "video_comments", owner, "video_id", c.reqLng("video_id"));
    }

    /** video.createComment: stores a comment under a video. */
    public Object video_createComment(Call c) {
        long owner = c.lng("owner_id", c.me);
        video(c, owner, c.reqLng("video_id"));
        return createComment(c, "video_comments", owner, "video_id", c.reqLng("video_id"));
    }

    /**
     * video.save: a new video of the user or of group_id (from "link" when given), still to be
     * uploaded; answers the upload URL and its ids.
     */
    public Object video_save(Call c) {
        long owner = c.me;
        if (c.has("group_id")) {
            c.needLevel(c.groupId(), 2);
            owner = -c.groupId();
        }
        JsonObject video = new JsonObject();
        video.addProperty("id", c.state.nextId("videos"));
        video.addProperty("owner_id", owner);
        // Only the title, description, no_comments and repeat are kept; other parameters the real
        // video.save accepts, such as privacy settings, are ignored.
        video.addProperty("title", c.str("name", c.has("link") ? c.req("link") : "Video"));
        video.addProperty("description", c.str("description", ""));
        video.addProperty("date", c.state.now());
        video.addProperty("no_comments", c.num("no_comments", 0));
        video.addProperty("repeat", c.num("repeat", 0));
        if (c.has("link")) {
            video.addProperty("external", c.req("link"));
        }
        video.addProperty("processing", 1);
        c.state.list("videos").add(video);
        JsonObject out = new JsonObject();
        out.addProperty("upload_url", c.state.host + "upload?kind=video&owner=" + owner + "&video=" + State.num(video, "id"));
        out.addProperty("video_id", State.num(video, "id"));
        out.addProperty("owner_id", owner);
        out.addProperty("title", State.text(video, "title"));
        out.addProperty("description", State.text(video, "description"));
        return out;
    }

    /** video.edit: new name, description and settings of a video. */
    public Object video_edit(Call c) {
        JsonObject video = video(c, c.lng("owner_id", c.me), c.reqLng("video_id"));
        video.addProperty("title", c.str("name", State.text(video, "title")));
        // Only the title and description change; other settings the real video.edit accepts, such
        // as privacy, no_comments and repeat, are ignored, and no check is made that the caller
        // owns or edits the video.
        video.addProperty("description", c.str("desc", State.text(video, "description")));
        return 1;
    }

    /** video.delete: removes a video. */
    public Object video_delete(Call c) {
        // The video is removed without checking that the caller owns it or edits its community,
        // and its comments stay in video_comments; the real video.delete allows only the owner or
        // a community editor.
        c.state.list("videos").remove(video(c, c.lng("owner_id", c.me), c.reqLng("video_id")));
        return 1;
    }

    /** video.add: the video joins the added videos of target_id (the caller when absent); error 800 when it is there. */
    public Object video_add(Call c) {
        JsonObject video = video(c, c.reqLng("owner_id"), c.reqLng("video_id"));
        long target = c.lng("target_id", c.me);
        if (target < 0) {
            c.needLevel(-target, 2);
        }
        if (!video.has("added_by")) {
            video.add("added_by", new JsonArray());
        }
        JsonArray addedBy = video.getAsJsonArray("added_by");
        if (State.num(video, "owner_id") == target || addedBy.contains(new JsonPrimitive(target))) {
            throw new Call.ApiException(800, "This video is already added");
        }
        addedBy.add(target);
        return 1;
    }

    /** video.report: keeps the report under "reports"; the video must exist. */
    public Object video_report(Call c) {
        long owner = c.reqLng("owner_id");
        video(c, owner, c.reqLng("video_id"));
        JsonObject report = new JsonObject();
        report.addProperty("type", "video");
        report.addProperty("owner_id", owner);
        report.addProperty("item_id", c.reqLng("video_id"));
        report.addProperty("reason", c.num("reason", 0));
        report.addProperty("comment", c.str("comment", ""));
        report.addProperty("from_id", c.me);
        c.state.list("reports").add(report);
        return 1;
    }

    /** video.deleteAlbum: removes a video album of the caller or of group_id, and takes its videos out of it. */
    public Object video_deleteAlbum(Call c) {
        long owner = c.me;
        if (c.has("group_id")) {
            c.needLevel(c.groupId(), 2);
            owner = -c.groupId();
        }
        JsonObject album = videoAlbum(c, owner, c.reqLng("album_id"));
        c.state.list("video_albums").remove(album);
        for (JsonObject v : c.state.where("videos", "owner_id", owner)) {
            if (v.has("album_ids")) {
                v.getAsJsonArray("album_ids").remove(new JsonPrimitive(State.num(album, "id")));
            }
        }
        return 1;
    }

    /**
     * execute.getAlbumsByVideo: {"all":{count,items} (the video albums of target_id),"albums":[ids of
     * those holding the video of owner_id]}.
     */
    public Object execute_getAlbumsByVideo(Call c) {
        JsonObject video = video(c, c.reqLng("owner_id"), c.reqLng("video_id"));
        JsonObject all = videoAlbums(c, c.lng("target_id", c.me));
        JsonArray ids = new JsonArray();
        for (JsonElement a : all.getAsJsonArray("items")) {
            if (inAlbum(video, State.num(a.getAsJsonObject(), "id"))) {
                ids.add(State.num(a.getAsJsonObject(), "id"));
            }
        }
        JsonObject out = new JsonObject();
        out.add("all", all);
        out.add("albums", ids);
        return out;
    }

    /** execute.setVideoAlbums: puts the video into the "checked" albums of target_id and takes it out of the "unchecked". */
    public Object execute_setVideoAlbums(Call c) {
        JsonObject video = video(c, c.reqLng("owner_id"), c.reqLng("video_id"));
        long target = c.lng("target_id", c.me);
        if (target < 0) {
            c.needLevel(-target, 2);
        }
        if (!video.has("album_ids")) {
            video.add("album_ids", new JsonArray());
        }
        JsonArray ids = video.getAsJsonArray("album_ids");
        for (String id : c.list("unchecked")) {
            ids.remove(new JsonPrimitive(State.num(videoAlbum(c, target, Long.parseLong(id)), "id")));
        }
        for (String id : c.list("checked")) {
            JsonPrimitive albumId = new JsonPrimitive(State.num(videoAlbum(c, target, Long.parseLong(id)), "id"));
            if (!ids.contains(albumId)) {
                ids.add(albumId);
            }
        }
        return 1;
    }

    /** execute.getDocs: {"docs":{count,items},"can_upload","is_admin"} of owner_id. */
    public Object execute_getDocs(Call c) {
        long owner = c.lng("owner_id", c.me);
        JsonArray items = new JsonArray();
        for (JsonObject d : c.state.where("docs", "owner_id", owner)) {
            items.add(docView(c, d));
        }
        JsonObject out = new JsonObject();
        out.add("docs", GroupHandlers.page(c, items));
        boolean admin = owner < 0 && c.state.adminLevel(-owner, c.me) > 0;
        out.addProperty("can_upload", owner == c.me || admin ? 1 : 0);
        out.addProperty("is_admin", admin ? 1 : 0);
        return out;
    }

    /** docs.search: documents whose title or tags contain q. */
    public Object docs_search(Call c) {
        JsonArray items = new JsonArray();
        for (JsonObject d : c.state.search("docs", c.str("q", ""), "title", "tags")) {
            items.add(docView(c, d));
        }
        return GroupHandlers.page(c, items);
    }

    /** execute.searchAudio: the data file's "audios" whose artist or title contains q. */
    public Object execute_searchAudio(Call c) {
        JsonArray items = new JsonArray();
        for (JsonObject a : c.state.search("audios", c.str("q", ""), "artist", "title")) {
            items.add(a);
        }
        return GroupHandlers.page(c, items);
    }

    /** docs.edit: new title and tags of a document. */
    public Object docs_edit(Call c) {
        JsonObject doc = c.state.owned("docs", c.lng("owner_id", c.me), c.reqLng("doc_id"));
        if (doc == null) {
            throw new Call.ApiException(1150, "Invalid document id");
        }
        // No check is made that the caller owns the document or edits its community, unlike the
        // real docs.edit.
        doc.addProperty("title", c.req("title"));
        doc.addProperty("tags", c.str("tags", State.text(doc, "tags")));
        return 1;
    }

    /** docs.add: a copy of a document among the caller's own; answers its id. */
    public Object docs_add(Call c) {
        JsonObject doc = c.state.owned("docs", c.reqLng("owner_id"), c.reqLng("doc_id"));
        if (doc == null) {
            throw new Call.ApiException(1150, "Invalid document id");
        }
        JsonObject copy = docView(c, doc);
        copy.addProperty("id", c.state.nextId("docs"));
        copy.addProperty("owner_id", c.me);
        copy.addProperty("date", c.state.now());
        c.state.list("docs").add(copy);
        return State.num(copy, "id");
    }

    /**
     * places.search: the data file's "places" ({"id","title","latitude","longitude","address",
     * "checkins":[user ids]}) within radius (1: 300 m, 2: 2400 m, 3: 18 km, 4: 150 km) of
     * latitude/longitude whose title holds q; each with its "distance" in metres and its check-in count.
     */
    public Object places_search(Call c) {
        double lat = Double.parseDouble(c.req("latitude"));
        double lon = Double.parseDouble(c.req("longitude"));
        int[] radius = {300, 300, 2400, 18000, 150000};
        int max = radius[Math.max(0, Math.min(4, c.num("radius", 1)))];
        JsonArray items = new JsonArray();
        for (JsonObject place : c.state.search("places", c.str("q", ""), "title")) {
            double dLat = Math.toRadians(place.get("latitude").getAsDouble() - lat);
            double dLon = Math.toRadians(place.get("longitude").getAsDouble() - lon);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(place.get("latitude").getAsDouble())) * Math.pow(Math.sin(dLon / 2), 2);
            int distance = (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
            if (distance <= max) {
                JsonObject v = place.deepCopy();
                v.addProperty("distance", distance);
                v.addProperty("checkins", place.has("checkins") ? place.getAsJsonArray("checkins").size() : 0);
                items.add(v);
            }
        }
        return GroupHandlers.page(c, items);
    }

    /** execute.getCheckins: {count,items} of the users who checked in at the place. */
    public Object execute_getCheckins(Call c) {
        JsonObject place = c.state.find("places", "id", c.reqLng("place"));
        if (place == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: place is invalid");
        }
        JsonArray users = new JsonArray();
        if (place.has("checkins")) {
            for (JsonElement id : place.getAsJsonArray("checkins")) {
                JsonObject u = c.state.user(id.getAsLong());
                if (u != null) {
                    users.add(c.state.userView(u));
                }
            }
        }
        return GroupHandlers.page(c, users);
    }

    /**
     * The upload of a video file (or, with no file, the fetch of the link video.save named): the
     * video's processing ends; answers {"video_id","owner_id","size"}.
     */
    static JsonObject uploadVideo(State state, Map<String, String> query, byte[] body) {
        JsonObject out = new JsonObject();
        synchronized (state) {
            long owner = Long.parseLong(query.get("owner"));
            JsonObject video = state.owned("videos", owner, Long.parseLong(query.get("video")));
            if (video == null) {
                out.addProperty("error", "ERR_UPLOAD_VIDEO_NOT_FOUND: video not found");
                return out;
            }
            // Processing ends as soon as the upload arrives, even with an empty body, and nothing
            // is fetched from an external link; the real service processes or fetches the video
            // before it is ready.
            video.remove("processing");
            out.addProperty("video_id", State.num(video, "id"));
            out.addProperty("owner_id", owner);
            out.addProperty("size", new String(body, StandardCharsets.ISO_8859_1).length());
        }
        return out;
    }

    private static boolean inAlbum(JsonObject video, long albumId) {
        if (video.has("album_ids")) {
            for (JsonElement e : video.getAsJsonArray("album_ids")) {
                if (e.getAsLong() == albumId) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonObject album(Call c) {
        long owner = c.has("group_id") ? -c.groupId() : c.lng("owner_id", c.me);
        JsonObject album = c.state.owned("albums", owner, c.reqLng("album_id"));
        if (album == null) {
            throw new Call.ApiException(114, "Invalid album id");
        }
        if (State.num(album, "owner_id") < 0) {
            c.needLevel(-State.num(album, "owner_id"), 2);
        }
        return album;
    }

    private static JsonObject photo(Call c, long owner, long id) {
        JsonObject photo = c.state.owned("photos", owner, id);
        if (photo == null) {
            throw new Call.ApiException(200, "Access denied");
        }
        return photo;
    }

    private static JsonObject video(Call c, long owner, long id) {
        JsonObject video = c.state.owned("videos", owner, id);
        if (video == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: video not found");
        }
        return video;
    }

    private static JsonObject videoAlbum(Call c, long owner, long id) {
        JsonObject album = c.state.owned("video_albums", owner, id);
        if (album == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: album_id is invalid");
        }
        return album;
    }

    /** A document with its address on this server when the data file gives none. */
    private static JsonObject docView(Call c, JsonObject d) {
        JsonObject v = d.deepCopy();
        if (!v.has("url")) {
            v.addProperty("url", c.state.host + "files/doc" + State.num(d, "owner_id") + "_" + State.num(d, "id") + "." + State.text(d, "ext"));
        }
        return v;
    }

    /** {"count","items"} of the photos of an album (all albums for 0), in order or newest first. */
    private static JsonObject photosOf(Call c, long owner, long albumId, boolean rev) {
        JsonArray items = new JsonArray();
        for (JsonObject p : c.state.where("photos", "owner_id", owner)) {
            if (albumId == 0 || State.num(p, "album_id") == albumId) {
                if (rev) {
                    JsonArray reversed = new JsonArray();
                    reversed.add(photoView(c, p));
                    reversed.addAll(items);
                    items = reversed;
                } else {
                    items.add(photoView(c, p));
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("count", items.size());
        out.add("items", items);
        return out;
    }

    private static JsonObject photoView(Call c, JsonObject p) {
        JsonObject v = p.deepCopy();
        String url = v.has("photo_604") ? State.text(v, "photo_604") : c.state.host + "files/blank.png";
        for (String size : new String[]{"photo_75", "photo_130", "photo_604"}) {
            if (!v.has(size)) {
                v.addProperty(size, url);
            }
        }
        // can_comment is always 1 here, where the real service works it out from the owner's
        // privacy settings.
        v.addProperty("can_comment", 1);
        likes(c, p, v);
        return v;
    }

    private static JsonObject videoView(Call c, JsonObject video) {
        JsonObject v = video.deepCopy();
        String url = c.state.host + "files/blank.png";
        for (String size : new String[]{"photo_130", "photo_320", "photo_604"}) {
            if (!v.has(size)) {
                v.addProperty(size, url);
            }
        }
        v.addProperty("can_edit", State.num(video, "owner_id") == c.me
                || c.state.adminLevel(-State.num(video, "owner_id"), c.me) > 1 ? 1 : 0);
        // can_add and can_comment are always 1, where the real service decides them per video and
        // viewer.
        v.addProperty("can_add", 1);
        v.addProperty("can_comment", 1);
        JsonObject files = new JsonObject();
        // The mp4_360 address is always built from owner and id, even though no stored file backs
        // it.
        files.addProperty("mp4_360", c.state.host + "files/video" + State.num(video, "owner_id") + "_" + State.num(video, "id") + ".mp4");
        if (video.has("external")) {
            files.addProperty("external", State.text(video, "external"));
        }
        v.add("files", files);
        v.addProperty("comments", c.state.where("video_comments", "video_id", State.num(video, "id")).size());
        likes(c, video, v);
        return v;
    }

    /** "likes":{count,user_likes} from the item's "likes" list of user ids. */
    private static void likes(Call c, JsonObject item, JsonObject view) {
        int count = 0;
        int mine = 0;
        if (item.has("likes") && item.get("likes").isJsonArray()) {
            for (JsonElement id : item.getAsJsonArray("likes")) {
                count++;
                mine |= id.getAsLong() == c.me ? 1 : 0;
            }
        }
        JsonObject likes = new JsonObject();
        likes.addProperty("count", count);
        likes.addProperty("user_likes", mine);
        view.add("likes", likes);
    }

    private static JsonObject likedUsers(Call c, JsonObject item) {
        JsonArray liked = new JsonArray();
        if (item.has("likes") && item.get("likes").isJsonArray()) {
            for (JsonElement id : item.getAsJsonArray("likes")) {
                JsonObject u = c.state.user(id.getAsLong());
                if (u != null) {
                    liked.add(c.state.userView(u));
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("count", liked.size());
        out.add("items", liked);
        return out;
    }

    /** "group":[community] for a negative owner, else "user":[user]. */
    private static void owners(Call c, JsonObject out, long owner) {
        JsonArray one = new JsonArray();
        if (owner < 0) {
            one.add(c.state.groupView(c.state.group(-owner), c.me));
            out.add("group", one);
            out.add("user", new JsonArray());
        } else {
            one.add(c.state.userView(c.state.user(owner)));
            out.add("user", one);
            out.add("group", new JsonArray());
        }
    }

    private static JsonObject comments(Call c, String list, long owner, String key, long id) {
        JsonArray all = new JsonArray();
        List<Long> authors = new ArrayList<Long>();
        for (JsonObject comment : c.state.where(list, "owner_id", owner)) {
            if (State.num(comment, key) == id) {
                all.add(comment.deepCopy());
                authors.add(State.num(comment, "from_id"));
            }
        }
        JsonObject out = GroupHandlers.page(c, all);
        out.addProperty("current_level_count", all.size());
        // can_post is always 1, where the real service decides it from the owner's settings.
        out.addProperty("can_post", 1);
        authors.add(c.me);
        c.state.addOwners(out, authors, c.me);
        return out;
    }

    private static JsonObject createComment(Call c, String list, long owner, String key, long id) {
        if (!c.has("message") && !c.has("attachments") && !c.has("sticker_id")) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("id", c.state.nextId(list));
        comment.addProperty("owner_id", owner);
        comment.addProperty(key, id);
        long fromGroup = c.lng("from_group", 0);
        if (fromGroup != 0) {
            c.needLevel(Math.abs(fromGroup), 1);
        }
        comment.addProperty("from_id", fromGroup != 0 ? -Math.abs(fromGroup) : c.me);
        comment.addProperty("date", c.state.now());
        // Only the message text is stored; attachments and sticker_id are enough to pass the check
        // above, but neither is kept, unlike the real service.
        comment.addProperty("text", c.str("message", ""));
        c.state.list(list).add(comment);
        JsonObject out = new JsonObject();
        out.addProperty("comment_id", State.num(comment, "id"));
        return out;
    }

    private static Object deleteComment(Call c, String list) {
        long owner = c.lng("owner_id", c.me);
        JsonObject comment = c.state.owned(list, owner, c.reqLng("comment_id"));
        if (comment == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: comment_id is invalid");
        }
        // A caller may delete any comment on a user-owned item, and a community check applies only
        // for negative owners; the real service allows only the comment's author or the item's
        // owner.
        if (State.num(comment, "from_id") != c.me && owner < 0) {
            c.needLevel(-owner, 1);
        }
        c.state.list(list).remove(comment);
        return 1;
    }
}
