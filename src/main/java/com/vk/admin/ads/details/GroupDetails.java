/*
 * Parses a combined group page response into the group plus one ItemList per section (wall,
 * members, albums, audio, video, docs, topics, goods), along with suggest and postponed counts,
 * counters and the latest photo. Contact profiles in the response are merged into the group's own
 * contact entries to fill in name and position. copyFrom takes another instance's parsed
 * references, and section is a caller-set tag that parsing never touches.
 */
package com.vk.admin.ads.details;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.api.model.audio.MarketItemPage;
import com.vk.admin.attachment.DocumentAttachment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Audio;
import com.vk.admin.model.BoardTopic;
import com.vk.admin.model.ContactInfo;
import com.vk.admin.attachments.Album;
import com.vk.admin.attachments.Photo;
import com.vk.admin.model.UserProfile;
import com.vk.admin.model.Video;
import com.vk.admin.model.WallPost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetails extends Attachment {
	private Group group;
	private ItemList members;
	private ItemList albumsList;
	private ItemList audios;
	private ItemList videos;
	private ItemList photos;
	private ItemList wall;
	private ItemList goods;
	private ItemList topics;
	private ItemList docs;
	private boolean wallEnabled = true;
	/**
	 * Defaults to all; only setSection changes it.
	 */
	private String section = "all";
	private MarketItemPage contacts;
	private GroupInfo counters;
	private int suggestsCount;
	private int postponedCount;
	private Photo lastPhoto;

	public GroupDetails() {}

	public static GroupDetails from(ApiResponse resp) {
		return (GroupDetails) resp.parser;
	}


	public ItemList getAlbums() {
		return albumsList;
	}

	public ItemList getAudios() {
		return audios;
	}

	public ItemList getPhotos() {
		return photos;
	}

	public ItemList getVideos() {
		return videos;
	}

	public String getSection() {
		return section;
	}

	public ItemList getGoods() {
		return goods;
	}

	public Group getGroup() {
		return group;
	}

	public GroupInfo getCounters() {
		return counters;
	}

	public MarketItemPage getContacts() {
		// Created empty on first access, so this never returns null.
		if (contacts == null) contacts = new MarketItemPage();
		return contacts;
	}

	public ItemList getMembers() {
		return members;
	}

	public Photo getLastPhoto() {
		return lastPhoto;
	}

	public int getPostponedCount() {
		return postponedCount;
	}

	public int getSuggestsCount() {
		return suggestsCount;
	}

	public ItemList getTopics() {
		return topics;
	}

	public ItemList getDocs() {
		return docs;
	}

	public ItemList getWall() {
		return wall;
	}

	public boolean isWallEnabled() {
		return wallEnabled;
	}

	/**
	 * Copies references, not contents: both instances then share the same lists and group.
	 * section, counters and lastPhoto keep their own values.
	 */
	public void copyFrom(GroupDetails details) {
		group = details.getGroup();
		contacts = details.getContacts();
		members = details.getMembers();
		albumsList = details.getAlbums();
		audios = details.getAudios();
		videos = details.getVideos();
		topics = details.getTopics();
		docs = details.getDocs();
		photos = details.getPhotos();
		wall = details.getWall();
		goods = details.getGoods();
		wallEnabled = details.isWallEnabled();
		suggestsCount = details.getSuggestsCount();
		postponedCount = details.getPostponedCount();
	}

	public void setSection(String section) {
		this.section = section;
	}

	@Override
	public void parseJson(JSONObject obj) throws JSONException {
		if (obj != null) {
			if (obj.has("response")) obj = obj.getJSONObject("response");
			// get throws JSONException when a key is missing, so group, wall, albums, audios,
			// videos, docs, topics, goods and contacts must all be present, though any may be JSON
			// null or another type, which the instanceof checks skip.
			Object groupObj = obj.get("group");
			if (obj.get("group") != null) {
				if (groupObj instanceof JSONObject) {
					group = Group.fromJson((JSONObject) groupObj);
				}
			}
			Object wallObj = obj.get("wall");
			// A wall that is not an object, such as JSON null, yields an empty wall list and marks
			// the wall disabled; otherwise wallEnabled keeps its current value.
			if (wallObj != null && wallObj instanceof JSONObject) {
				wall = WallPost.parseFeed(obj.getJSONObject("wall"));
			} else {
				wall = new ItemList(WallPost.class);
				wallEnabled = false;
			}
			JSONObject membersObj = obj.optJSONObject("members");
			if (membersObj != null) {
				members = new ItemList(UserProfile.class);
				members.parseJson(membersObj);
			}
			Object albumsObj = obj.get("albums");
			if (albumsObj != null) {
				if (albumsObj instanceof JSONObject) {
					albumsList = new ItemList(Album.class);
					albumsList.parseJson((JSONObject) albumsObj);
				}
			}
			Object audiosObj = obj.get("audios");
			if (audiosObj != null) {
				if (audiosObj instanceof JSONObject) {
					audios = new ItemList(Audio.class);
					audios.parseJson((JSONObject) audiosObj);
				}
			}
			Object videosObj = obj.get("videos");
			if (videosObj != null) {
				if (videosObj instanceof JSONObject) {
					videos = new ItemList(Video.class);
					videos.parseJson((JSONObject) videosObj);
				}
			}
			Object docsObj = obj.get("docs");
			if (docsObj != null) {
				if (docsObj instanceof JSONObject) {
					docs = new ItemList(DocumentAttachment.class);
					docs.parseJson((JSONObject) docsObj);
				}
			}
			Object topicObj = obj.get("topics");
			if (topicObj != null) {
				if (topicObj instanceof JSONObject) {
					topics = new ItemList(BoardTopic.class);
					topics.parseJson((JSONObject) topicObj);
					// Sets the group's hidden flag when can_add_topics is 1; this needs group to
					// have been parsed above.
					group.setHidden(((JSONObject) topicObj).optInt("can_add_topics", 0) == 1);
				}
			}
			Object goodsObj = obj.get("goods");
			if (goodsObj != null) {
				if (goodsObj instanceof JSONObject) {
					goods = new ItemList(MarketItem.class);
					goods.parseJson((JSONObject) goodsObj);
				}
			}
			// Missing counts read as 0.
			suggestsCount = obj.optInt("suggests_count", 0);
			postponedCount = obj.optInt("postponed_count", 0);
			Object contactsObj = obj.get("contacts");
			if (contactsObj != null) {
				if (contactsObj instanceof JSONArray) {
					ItemList cnts = new ItemList(UserProfile.class);
					cnts.parseJson((JSONArray) contactsObj);
					// Only contact entries of type 1 are matched against the returned profiles by
					// user id; e.g. a contact with user id 42 takes the name and position of the
					// profile with id 42. Entries without a matching profile keep their title.
					if (group.getContacts() != null)  {
						for (int i = 0; i < group.getContacts().getItems().size(); i++) {
							ContactInfo contact = (ContactInfo) group.getContacts().getItems().get(i);
							if (contact.getType() == 1) {
								// this is a profile, find it and set title and position
								for (int j = 0; j < cnts.getItems().size(); j++) {
									Attachment o = (Attachment) cnts.getItems().get(j);
									if (o instanceof UserProfile) {
										if (((UserProfile) o).getId() == contact.getUserId()) {
											// found profile
											contact.setTitle(((UserProfile) o).getName());
											contact.setExtraInfo(((UserProfile) o).getPosition());
										}
									}
								}
							}
						}
					}
				}
			}

			// Counters are parsed from the whole response object, not from a sub-key.
			counters = GroupInfo.parse(obj);
			// opt is used here, so a missing last_photo leaves lastPhoto unchanged instead of
			// throwing.
			Object lastPhotoObj = obj.opt("last_photo");
			if (lastPhotoObj != null) {
				if (lastPhotoObj instanceof JSONObject) {
					lastPhoto = Photo.fromJson((JSONObject) lastPhotoObj);
				}
			}
		}
	}

	@Override
	public String getTitle() {
		return null;
	}

}
