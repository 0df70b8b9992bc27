/*
 * Models one ad creative for display. fromJson builds an instance, and parseJson fills its ids,
 * format, cost type, image, link, preview link, title and description from an API object, first
 * unwrapping a "response" wrapper. setPost can later replace the text and image with data taken
 * from a wall post, and setLabel attaches a label supplied by the caller. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so the two must change together.
 */
package com.vk.admin.ads.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;
import com.vk.admin.model.AttachmentItem;
import com.vk.admin.model.Video;
import com.vk.admin.model.WallPost;
import com.vk.admin.attachments.Photo;

import org.json.JSONException;
import org.json.JSONObject;

public class AdCreative extends Attachment implements Parcelable {

	private long id, campaignId;
	private int format, costType;
	private String linkUrl, previewLink, title, text, imageSrc, label;
	private WallPost post;

	public AdCreative() {}

	public static AdCreative fromJson(JSONObject obj) throws JSONException {
		AdCreative audience = new AdCreative();
		audience.parseJson(obj);
		return audience;
	}

	public long getId() {
		return id;
	}

	public String getImageSrc() {
		return imageSrc;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getPreviewLink() {
		return previewLink;
	}

	public String getText() {
		return text;
	}

	public WallPost getPost() {
		return post;
	}

	public String getLabel() {
		return label;
	}

	// Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these writes is the parcel layout that AdCreative(Parcel) reads back;
		// reordering one side without the other shifts every later field.
		dest.writeInt(this.format);
		dest.writeInt(this.costType);
		dest.writeString(this.linkUrl);
		dest.writeString(this.previewLink);
		dest.writeString(this.title);
		dest.writeString(this.text);
		dest.writeString(this.imageSrc);
		dest.writeLong(this.id);
		dest.writeLong(this.campaignId);
		dest.writeString(this.label);
	}

	protected AdCreative(Parcel in) {
		this.format = in.readInt();
		this.costType = in.readInt();
		this.linkUrl = in.readString();
		this.previewLink = in.readString();
		this.title = in.readString();
		this.text = in.readString();
		this.imageSrc = in.readString();
		this.id = in.readLong();
		this.campaignId = in.readLong();
		this.label = in.readString();
	}

	public static final Creator<AdCreative> CREATOR = new Creator<AdCreative>() {
		@Override
		public AdCreative createFromParcel(Parcel source) {return new AdCreative(source);}

		@Override
		public AdCreative[] newArray(int size) {return new AdCreative[size];}
	};

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		if (json != null) {
			if (json.has("response"))
				json = json.getJSONObject("response");

			// optString turns a numeric id such as 123 into "123" for parseLong; when id is
			// missing, parseLong rejects the result and NumberFormatException escapes parseJson.
			id = Long.parseLong(json.optString("id"));
			campaignId = json.optLong("campaign_id");
			format = json.optInt("ad_format");
			costType = json.optInt("cost_type");
			imageSrc = json.optString("image_src");
			linkUrl = json.optString("link_url");
			previewLink = json.optString("preview_link");
			title = json.optString("title");
			// The API's description field is stored as text, which setPost overwrites when given a
			// non-null post.
			text = json.optString("description");
		}
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public void setPost(final WallPost post) {
		this.post = post;

		// With a null post only the post field is cleared; text and imageSrc keep their parsed
		// values.
		if (post != null){
			text = post.getShortText().toString();

			if (post.getOptions().getAttachments() != null){
				// Only the first attachment is consulted, so a non-null attachments list must hold
				// at least one item, or get(0) throws.
				AttachmentItem ai = (AttachmentItem) post.getOptions().getAttachments().getItems().get(0);

				if (ai.getAttachment() instanceof Photo){
					imageSrc = ((Photo)ai.getAttachment()).getImageUrl();
				} else if (ai.getAttachment() instanceof Video){
					imageSrc = ((Video)ai.getAttachment()).getPreviewUrl();
				}
			}
		}
	}
}
