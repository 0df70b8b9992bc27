/*
 * Describes a document: its ids, size, date, extension, links, an optional preview photo and audio
 * message, and a graffiti flag. parseJson fills these from an API object and derives sizeText and
 * thumbUrl from it. writeToParcel and the Parcel constructor carry all fields across in one fixed
 * order. getTypeStyle maps a document to a colour and icon for display, and isSameAs matches
 * documents by id alone.
 */
package com.vk.admin.attachment;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.AudioMessage;
import com.vk.admin.attachments.Photo;
import com.vk.admin.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentAttachment extends EmptyAttachment implements Parcelable {

    private long docId;
    private long ownerId;

    private long size;
    private long date;

    private String title;
    private String ext;

    private String url;
    /**
     * Source link of the first entry in the preview photo's sizes array.
     */
    private String thumbUrl;
    private Photo preview;

    /**
     * Derived from size by CommonUtils.formatFileSize at the end of parseJson.
     */
    private String sizeText;

    private String accessKey;

    private AudioMessage audioMessage;

    /**
     * Numeric type code from the API; getTypeStyle falls back to it when the extension matches
     * none of its known values.
     */
    private int type;


    /**
     * Set only when the preview carries a graffiti object; in that case the preview's height and
     * width come from that object.
     */
    private boolean graffiti = false;

    public long getDate() {
        return date;
    }

    public String getExt() {
        return ext;
    }

    public long getDocId() {
        return docId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public Photo getPreview() {
        return preview;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getSizeText() {
        return sizeText;
    }

    public String getDocTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public DocumentAttachment() {
        super();
    }

    // Returns {background color, icon resource} for the document's extension or type code.
    public static Object[] getTypeStyle(DocumentAttachment d) {
        Object[] out = new Object[2];
        // parseJson stores the extension with optString, which gives an empty string when the key
        // is absent; an empty extension matches nothing, so the type code decides.
        String ext = d.getExt();
        // Extension checks run before the type code checks, so an apk keeps the apk style whatever
        // its type. pdf matches by substring, the others only by exact case-sensitive equality, so
        // "DOCX" falls through to the type code checks.
        if (ext.contains("pdf")) {
            out[0] = -2341834;
            out[1] = R.drawable.ic_pdf_white_24dp;
        } else if (ext.equals("xls") || ext.equals("xlsx")) {
            out[0] = -15239602;
            out[1] = R.drawable.ic_excel_white_24dp;
        } else if (ext.equals("ppt") || ext.equals("pptx")) {
            out[0] = -2669265;
            out[1] = R.drawable.ic_powerpoint_white_24dp;
        } else if (ext.equals("doc") || ext.equals("docx")) {
            out[0] = -13541734;
            out[1] = R.drawable.ic_word_white_24dp;
        } else if (ext.equals("psd")) {
            out[0] = -16636111;
            out[1] = R.drawable.ic_action_photoshop;
        } else if (ext.equals("apk")) {
            out[0] = -6832092;
            out[1] = R.drawable.ic_android_white;
        } else if (ext.equals("sketch")) {
            out[0] = -157696;
            out[1] = R.drawable.ic_sketch_white_24dp;
        } else if (d.getType() == 2) {
            out[0] = -10395295;
            out[1] = R.drawable.ic_archive_white_24dp;
        } else if (d.getType() == 5) {
            out[0] = -4187291;
            out[1] = R.drawable.ic_headset_white;
        } else if (d.getType() == 6) {
            out[0] = -9756480;
            out[1] = R.drawable.ic_movie_white;
        } else if (d.getType() == 1 || d.getType() == 7) {
            out[0] = -14503168;
            out[1] = R.drawable.ic_import_contacts_white;
        } else {
            out[0] = -7434610;
            out[1] = R.drawable.ic_insert_drive_file_white;
        }
        return out;
    }

    public static DocumentAttachment fromJson(JSONObject objPost) throws JSONException {
        DocumentAttachment obj = new DocumentAttachment();
        obj.parseJson(objPost);
        return obj;
    }

    public AudioMessage getAudioMessage() {
        return audioMessage;
    }

    public boolean hasGraffiti() {
        return graffiti;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes nothing, which keeps this stream aligned with the Parcel
        // constructor, which reads no superclass part.
        super.writeToParcel(dest, flags);
        dest.writeLong(docId);
        dest.writeLong(ownerId);
        dest.writeLong(size);
        dest.writeLong(date);
        dest.writeString(title);
        dest.writeString(ext);
        dest.writeString(url);
        dest.writeString(thumbUrl);
        dest.writeString(sizeText);
        dest.writeString(accessKey);
        dest.writeInt(type);
        // audioMessage and preview may be null; writeParcelable and writeValue both record null,
        // so the matching reads return null.
        dest.writeParcelable(audioMessage, flags);
        dest.writeValue(preview);
        dest.writeByte((byte) (graffiti ? 1 : 0));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side corrupts
     * every field after the change.
     */
    public DocumentAttachment(Parcel in) {
        docId = in.readLong();
        ownerId = in.readLong();
        size = in.readLong();
        date = in.readLong();
        title = in.readString();
        ext = in.readString();
        url = in.readString();
        thumbUrl = in.readString();
        sizeText = in.readString();
        accessKey = in.readString();
        type = in.readInt();
        audioMessage = (AudioMessage) in.readParcelable(AudioMessage.class.getClassLoader());
        preview = (Photo) in.readValue(Photo.class.getClassLoader());
        graffiti = in.readByte() != 0;
    }

    public static final Parcelable.Creator<DocumentAttachment> CREATOR = new Parcelable.Creator<DocumentAttachment>() {
        @Override
        public DocumentAttachment createFromParcel(Parcel source) {
            return new DocumentAttachment(source);
        }

        @Override
        public DocumentAttachment[] newArray(int size) {
            return new DocumentAttachment[size];
        }
    };

    public String getAccessKey() {
        return accessKey;
    }

    @Override
    public boolean isSameAs(Attachment a) {
        // Compares docId only; ownerId and accessKey play no part.
        return a instanceof DocumentAttachment && ((DocumentAttachment) a).docId == docId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        // Builds the attachment reference, so owner 5 and document 7 give "doc5_7"; the document's
        // own title comes from getDocTitle.
        return "" + "doc" + String.valueOf(getOwnerId()) + "_" + String.valueOf(getDocId());
    }

    @Override
    public void parseJson(JSONObject objPost) throws JSONException {
        if (objPost != null) {
            // Unwraps a "response" envelope when present, so both a raw document and a full API
            // reply parse.
            if (objPost.has("response"))
                objPost = objPost.getJSONObject("response");
            docId = objPost.optLong("id");
            ownerId = objPost.optLong("owner_id");
            size = objPost.optLong("size");
            date = objPost.optLong("date");

            type = objPost.optInt("type");
            ext = objPost.optString("ext");
            url = objPost.optString("url");
            title = objPost.optString("title");
            accessKey = objPost.optString("access_key");

            if (objPost.has("preview")) {
                JSONObject subPrew = objPost.getJSONObject("preview");
                JSONObject subPhoto = subPrew.optJSONObject("photo");
                if (subPhoto != null) {
                    preview = Photo.fromJson(subPhoto);
                    // The graffiti size overrides the height and width that Photo.fromJson set on
                    // the preview.
                    if (subPrew.has("graffiti") && preview != null) {
                        JSONObject subGraffiti = subPrew.optJSONObject("graffiti");
                        preview.setHeight(subGraffiti.optInt("height"));
                        preview.setWidth(subGraffiti.optInt("width"));
                        graffiti = true;
                    }

                    // Takes the first size entry as the thumbnail; an empty sizes array makes
                    // getJSONObject(0) throw JSONException, which ends parsing before sizeText is
                    // set.
                    JSONArray arr = subPhoto.optJSONArray("sizes");
                    if (arr != null) {
                        JSONObject ob = arr.getJSONObject(0);
                        thumbUrl = ob.optString("src");
                    }
                }


                if (subPrew.has("audio_msg")) {
                    audioMessage = AudioMessage.fromJson(subPrew.optJSONObject("audio_msg"));
                }
            }
            // Runs on every non-null object, including one with no size, where size is 0.
            sizeText = CommonUtils.formatFileSize(size);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
