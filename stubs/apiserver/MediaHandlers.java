/* Stand-in for the social network's API server (not a rebuild of it): upload URLs on this server,
 * the multipart upload they take, and the save methods that turn an upload into a photo or
 * document of the data file's "photos" and "docs". */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * get*UploadServer gives {"upload_url":host/upload?kind=..}; the upload answers the fields the save
 * method then takes (server, photo or photos_list, hash; file for documents).
 */
public class MediaHandlers {

    public Object photos_getUploadServer(Call c) {
        long album = c.reqLng("album_id");
        long owner = c.has("group_id") ? -c.groupId() : c.me;
        return server(c, "album", owner, album);
    }

    public Object photos_getWallUploadServer(Call c) {
        return server(c, "wall", c.has("group_id") ? -c.groupId() : c.me, 0);
    }

    public Object photos_getMessagesUploadServer(Call c) {
        return server(c, "messages", c.has("group_id") ? -c.groupId() : c.me, 0);
    }

    public Object photos_getOwnerPhotoUploadServer(Call c) {
        long owner = c.lng("owner_id", c.me);
        if (owner < 0) {
            c.needLevel(-owner, 3);
        }
        return server(c, "owner", owner, 0);
    }

    public Object photos_getOwnerCoverPhotoUploadServer(Call c) {
        c.req("group_id");
        c.needLevel(c.groupId(), 3);
        return server(c, "cover", -c.groupId(), 0);
    }

    public Object photos_getMarketUploadServer(Call c) {
        c.req("group_id");
        return server(c, "market", -c.groupId(), 0);
    }

    public Object photos_getMarketAlbumUploadServer(Call c) {
        c.req("group_id");
        return server(c, "market_album", -c.groupId(), 0);
    }

    public Object photos_getChatUploadServer(Call c) {
        return server(c, "chat", State.CHAT_BASE + c.reqLng("chat_id"), 0);
    }

    public Object docs_getUploadServer(Call c) {
        return server(c, "doc", c.has("group_id") ? -c.groupId() : c.me, 0);
    }

    public Object docs_getWallUploadServer(Call c) {
        return docs_getUploadServer(c);
    }

    public Object docs_getMessagesUploadServer(Call c) {
        return server(c, "doc", c.me, 0);
    }

    public Object photos_save(Call c) {
        return savePhotos(c, "album", c.req("photos_list"));
    }

    public Object photos_saveWallPhoto(Call c) {
        return savePhotos(c, "wall", c.req("photo"));
    }

    public Object photos_saveMessagesPhoto(Call c) {
        return savePhotos(c, "messages", c.req("photo"));
    }

    public Object photos_saveMarketPhoto(Call c) {
        return savePhotos(c, "market", c.req("photo"));
    }

    public Object photos_saveMarketAlbumPhoto(Call c) {
        return savePhotos(c, "market_album", c.req("photo"));
    }

    /** photos.saveOwnerPhoto: the upload becomes the owner's picture. */
    public Object photos_saveOwnerPhoto(Call c) {
        JsonObject photo = savePhotos(c, "owner", c.req("photo")).get(0).getAsJsonObject();
        String url = State.text(photo, "photo_604");
        JsonObject owner = c.state.owner(State.num(photo, "owner_id"));
        // Every avatar size field gets the same photo_604 address of the uploaded file; the real
        // service gives scaled copies for each size.
        for (String size : new String[]{"photo_50", "photo_100", "photo_200", "photo_200_orig", "photo_max_orig"}) {
            owner.addProperty(size, url);
        }
        JsonObject out = new JsonObject();
        out.addProperty("photo_hash", c.req("hash"));
        out.addProperty("photo_src", url);
        out.addProperty("photo_src_big", url);
        return out;
    }

    /** photos.saveOwnerCoverPhoto: the upload becomes the community's cover. */
    public Object photos_saveOwnerCoverPhoto(Call c) {
        JsonObject photo = savePhotos(c, "cover", c.req("photo")).get(0).getAsJsonObject();
        JsonObject cover = new JsonObject();
        cover.addProperty("enabled", 1);
        cover.add("images", photo.getAsJsonArray("sizes"));
        c.state.owner(State.num(photo, "owner_id")).add("cover", cover);
        JsonObject out = new JsonObject();
        out.add("images", photo.getAsJsonArray("sizes"));
        return out;
    }

    /** docs.save: the upload becomes a document; answers a list of one. */
    public Object docs_save(Call c) {
        // The file value is "id|hash", as the upload answers for a document. Here the hash is only
        // compared against a value recomputed from the upload id, rather than checked by the real
        // service's own means.
        String[] file = c.req("file").split("\\|");
        JsonObject upload = file.length == 2 ? c.state.uploads.get(parse(file[0])) : null;
        if (upload == null || !file[1].equals(hash(Arrays.asList(parse(file[0]))))) {
            throw new Call.ApiException(121, "Invalid hash");
        }
        String name = State.text(upload, "name");
        JsonObject doc = new JsonObject();
        doc.addProperty("id", c.state.nextId("docs"));
        doc.addProperty("owner_id", State.num(upload, "owner"));
        doc.addProperty("title", c.str("title", name));
        doc.addProperty("size", State.num(upload, "size"));
        doc.addProperty("ext", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        doc.addProperty("url", c.state.host + "files/" + State.num(upload, "id"));
        doc.addProperty("date", c.state.now());
        doc.addProperty("type", 8);
        doc.addProperty("tags", c.str("tags", ""));
        c.state.list("docs").add(doc);
        JsonArray out = new JsonArray();
        out.add(doc.deepCopy());
        return out;
    }

    /** photos.get: the photos of an album of an owner. */
    public Object photos_get(Call c) {
        long owner = c.lng("owner_id", c.me);
        JsonArray items = new JsonArray();
        for (JsonObject p : c.state.where("photos", "owner_id", owner)) {
            if (!c.has("album_id") || State.text(p, "album_id").equals(c.str("album_id", ""))) {
                items.add(p.deepCopy());
            }
        }
        return GroupHandlers.page(c, items);
    }

    /** photos.getAlbums: the albums of an owner, with their sizes and whether the caller may upload to them. */
    public Object photos_getAlbums(Call c) {
        long owner = c.lng("owner_id", c.me);
        JsonArray items = new JsonArray();
        for (JsonObject a : c.state.where("albums", "owner_id", owner)) {
            JsonObject v = a.deepCopy();
            int size = 0;
            for (JsonObject p : c.state.where("photos", "owner_id", owner)) {
                size += State.num(p, "album_id") == State.num(a, "id") ? 1 : 0;
            }
            v.addProperty("size", size);
            v.addProperty("can_upload", owner == c.me || owner < 0 && c.state.adminLevel(-owner, c.me) >= 2 ? 1 : 0);
            items.add(v);
        }
        return GroupHandlers.page(c, items);
    }

    private static JsonObject server(Call c, String kind, long owner, long album) {
        JsonObject out = new JsonObject();
        out.addProperty("upload_url", c.state.host + "upload?kind=" + kind + "&owner=" + owner + "&album=" + album + "&user=" + c.me);
        out.addProperty("album_id", album);
        out.addProperty("user_id", c.me);
        if (owner < 0) {
            out.addProperty("group_id", -owner);
        }
        return out;
    }

    /** Turns the uploads named by a "photo"/"photos_list" value into photos, after checking the hash. */
    private static JsonArray savePhotos(Call c, String kind, String list) {
        List<Long> ids = new ArrayList<Long>();
        try {
            for (JsonElement e : JsonParser.parseString(list).getAsJsonArray()) {
                ids.add(e.getAsJsonObject().get("upload").getAsLong());
            }
        } catch (Exception e) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: photo is invalid");
        }
        if (ids.isEmpty() || !hash(ids).equals(c.req("hash"))) {
            throw new Call.ApiException(121, "Invalid hash");
        }
        JsonArray out = new JsonArray();
        for (Long id : ids) {
            JsonObject upload = c.state.uploads.get(id);
            if (upload == null || !State.text(upload, "kind").equals(kind)) {
                throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: photo is invalid");
            }
            String url = c.state.host + "files/" + id;
            int[] size = imageSize(c.state.files.get(id));
            JsonObject photo = new JsonObject();
            photo.addProperty("id", c.state.nextId("photos"));
            photo.addProperty("owner_id", State.num(upload, "owner"));
            photo.addProperty("album_id", State.num(upload, "album") != 0 ? State.num(upload, "album") : kind.equals("wall") ? -14 : -15);
            photo.addProperty("user_id", c.me);
            photo.addProperty("date", c.state.now());
            photo.addProperty("text", c.str("caption", ""));
            photo.addProperty("photo_604", url);
            photo.addProperty("width", size[0]);
            photo.addProperty("height", size[1]);
            JsonArray sizes = new JsonArray();
            // The s, m and x entries all point at the one uploaded file with its original width
            // and height, where the real service scales a separate copy for each size type.
            for (String type : new String[]{"s", "m", "x"}) {
                JsonObject s = new JsonObject();
                s.addProperty("type", type);
                s.addProperty("url", url);
                s.addProperty("src", url);
                s.addProperty("width", size[0]);
                s.addProperty("height", size[1]);
                sizes.add(s);
            }
            photo.add("sizes", sizes);
            c.state.list("photos").add(photo);
            out.add(photo.deepCopy());
        }
        return out;
    }

    /** A multipart upload to an upload URL: keeps each file and answers what the save method takes. */
    static JsonObject upload(State state, Map<String, String> query, String contentType, byte[] body) {
        if ("video".equals(query.get("kind"))) {
            return MediaJobsHandlers.uploadVideo(state, query, body);
        }
        JsonObject out = new JsonObject();
        List<Long> ids = new ArrayList<Long>();
        synchronized (state) {
            int b = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (b >= 0) {
                String boundary = "--" + contentType.substring(b + "boundary=".length()).replace("\"", "").trim();
                String text = new String(body, StandardCharsets.ISO_8859_1);
                for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                    int headerEnd = part.indexOf("\r\n\r\n");
                    int name = part.indexOf("filename=\"");
                    if (headerEnd < 0 || name < 0 || name > headerEnd) {
                        continue;
                    }
                    String fileName = part.substring(name + 10, part.indexOf('"', name + 10));
                    String data = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                    // Upload ids count up from the number of uploads kept so far, so the first
                    // upload on a fresh state gets id 1.
                    long id = state.uploads.size() + 1;
                    JsonObject upload = new JsonObject();
                    upload.addProperty("id", id);
                    upload.addProperty("kind", query.get("kind"));
                    upload.addProperty("owner", parse(query.get("owner")));
                    upload.addProperty("album", parse(query.get("album")));
                    upload.addProperty("name", fileName);
                    upload.addProperty("size", data.length());
                    state.uploads.put(id, upload);
                    state.files.put(id, data.getBytes(StandardCharsets.ISO_8859_1));
                    ids.add(id);
                }
            }
        }
        if (ids.isEmpty()) {
            out.addProperty("error", "ERR_UPLOAD_FILE_NOT_UPLOADED: file not uploaded");
            return out;
        }
        String kind = String.valueOf(query.get("kind"));
        if (kind.equals("doc")) {
            out.addProperty("file", ids.get(0) + "|" + hash(ids.subList(0, 1)));
            return out;
        }
        JsonArray list = new JsonArray();
        for (Long id : ids) {
            JsonObject item = new JsonObject();
            item.addProperty("upload", id);
            list.add(item);
        }
        out.addProperty("server", 1);
        out.addProperty(kind.equals("album") ? "photos_list" : "photo", list.toString());
        if (kind.equals("album")) {
            out.addProperty("aid", parse(query.get("album")));
        }
        out.addProperty("hash", hash(ids));
        if (kind.equals("market") || kind.equals("owner")) {
            // crop_data is always an empty string and crop_hash repeats the upload hash, whereas
            // the real service describes an actual crop.
            out.addProperty("crop_data", "");
            out.addProperty("crop_hash", hash(ids));
        }
        return out;
    }

    private static String hash(List<Long> ids) {
        // The hash depends only on the list of upload ids, so the same ids always give the same
        // hash.
        return "h" + Integer.toHexString(ids.toString().hashCode() ^ 0x5a5a5a);
    }

    private static int[] imageSize(byte[] data) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            return image == null ? new int[]{0, 0} : new int[]{image.getWidth(), image.getHeight()};
        } catch (Exception e) {
            return new int[]{0, 0};
        }
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
