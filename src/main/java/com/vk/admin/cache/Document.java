/*
 * Models a document attachment with title, description, extension, id, URL, type and a downloaded
 * flag, and can be passed as a Parcelable. The fields are filled by direct assignment or from a
 * parcel. Two attachments count as the same document only by docId.
 */
package com.vk.admin.cache;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import java.io.File;

import org.json.JSONObject;

public class Document extends Attachment implements Parcelable {
    public static final Creator<Document> CREATOR = new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel in) {
            return new Document(in);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };

    public String title;
    public String description;
    public int docId;
    /**
     * Not written to the parcel, so a copy made from a parcel has a null file.
     */
    public File file;
    public String extension;
    public String url;
    public int type = 0;
    public boolean downloaded = false;

    public Document() {

    }

    @Override
    public void parseJson(JSONObject jsonMessage) {

    }

    /**
     * Matching docId is enough even when the titles or URLs differ; an attachment of any other
     * class never matches.
     */
    @Override
    public boolean isSameAs(Attachment newItem) {
        return newItem instanceof Document
                && ((Document) newItem).docId == this.docId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match Document(Parcel) exactly; downloaded is written as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(extension);
        parcel.writeInt(docId);
        parcel.writeString(url);
        parcel.writeInt(type);
        parcel.writeInt(downloaded ? 1 : 0);
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Reads in the order writeToParcel writes; any int other than 1 reads as not downloaded.
     */
    public Document(Parcel in) {
        title = in.readString();
        description = in.readString();
        extension = in.readString();
        docId = in.readInt();
        url = in.readString();
        type = in.readInt();
        downloaded = in.readInt() == 1;
    }
}
