/*
 * Holds the attachments a user picks for a comment, wall post or message, plus an optional place,
 * and reports every change to an AttachmentsListener as freshly built removable views.
 * requestAttachment opens the picker dialog sized to the free slots. The dialog's listener merges
 * what is picked into the list, and asks for confirmation when market items or a second poll would
 * displace existing ones. uploadAttachments then copies the list and place into the target's
 * AttachmentInfo, starts uploads of local image files through the MediaUploader singleton, and
 * empties the picker. saveState and restoreState carry the list and place across activity
 * recreation, and the Context must be a BaseActivity for the casts here to succeed.
 */
package com.vk.admin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.api.RequestParams;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.AttachmentItem;
import com.vk.admin.model.Audio;
import com.vk.admin.model.Comment;
import com.vk.admin.model.GeoAttachment;
import com.vk.admin.model.LinkAttachment;
import com.vk.admin.model.Message2;
import com.vk.admin.model.Page;
import com.vk.admin.model.Place;
import com.vk.admin.model.Video;
import com.vk.admin.model.WallPost;
import com.vk.admin.api.model.audio.AttachmentInfo;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.attachment.DocumentAttachment;
import com.vk.admin.api.market.album.MarketAlbum;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.attachments.Album;
import com.vk.admin.attachments.Photo;
import com.vk.admin.d.t.poll.Poll;
import com.vk.admin.cache.Document;
import com.vk.admin.fragments.AttachmentsFragment2;
import com.vk.admin.views.AttachmentItemView;

import java.util.ArrayList;
import java.util.Iterator;

public class AttachmentsPicker {
    /**
     * Built once by setupListener and handed to each picker dialog; because it captures this
     * picker, a dialog that survives activity recreation is rewired to it so picks land in the
     * current list.
     */
    public AttachmentsFragment2.AttachmentsListener listener;
    private Context context;
    /**
     * Picked items in display order; the place is kept apart in its own field but still takes one
     * of the maxCount slots.
     */
    private ArrayList<Attachment> attachments = new ArrayList<>();
    private Place place;
    private AttachmentsListener callback;
    /**
     * Total slot budget shared by the list and the place; free slots are maxCount minus the list
     * size, minus one more when a place is set.
     */
    private int maxCount;
    private Long ownerId;
    /**
     * Forwarded unchanged to the dialog as its mode.
     */
    private int type = 1;

    public AttachmentsPicker(Context context, int maxCount, AttachmentsListener callback, Long ownerId, int type) {
        AdminLog.logError("Attachments picker create");
        this.context = context;
        this.callback = callback;
        this.maxCount = maxCount;
        this.ownerId = ownerId;
        this.type = type;
        // Run here so the listener exists before any showPicker call, and so a dialog already
        // present under the tag "dialog" is reattached at once.
        setupListener();
    }

    private void showPicker() {
        try {

            CommonUtils.hideKeyboardForActivity((Activity) context);
            // The dialog is told only the free slots, e.g. maxCount 10 with 3 items and a place
            // gives 10 - 3 - 1 = 6 more picks.
            AttachmentsFragment2 dialog = AttachmentsFragment2.newInstance(maxCount - attachments.size() - (place == null ? 0 : 1));
            dialog.setListener(listener);
            dialog.setOwnerId(ownerId);
            dialog.setMode(type);
            // The tag "dialog" is the one setupListener searches for after recreation; showing
            // after the activity has saved its state throws IllegalStateException, which is caught
            // and printed so the call then does nothing.
            dialog.show(((BaseActivity) context).getSupportFragmentManager(), "dialog");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Duplicates are found with isSameAs; null entries and a null argument never match, so a null
     * is never counted as already present.
     */
    private boolean containsAttachment(Attachment attachment) {
        for (Attachment item : attachments) {
            if (item != null && attachment != null) {
                if (item.isSameAs(attachment)) {
                    return true;
                }
            }
        }
        return false;

    }

    private void setupListener() {
        listener = new AttachmentsFragment2.AttachmentsListener() {
            // When the list is empty, picks are simply appended; otherwise the picked items are
            // scanned for conflicts first, and the first conflicting kind found decides the
            // outcome.
            @Override
            public void onAttachmentsSelected(final ArrayList<Attachment> items) {
                if (attachments.size() > 0) {
                    for (final Attachment item : items) {
                        // A picked market item asks the user to confirm replacing the whole list;
                        // on yes the list becomes exactly the picked items, with no duplicate
                        // check, and on cancel nothing changes.
                        if (item instanceof MarketItem) {
                            DialogUtils.showConfirmDialogById(context, R.string.this_action_will_remove_attachments, R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    attachments.clear();
                                    attachments.addAll(items);
                                    notifyChanged(attachments);

                                }
                            });
                            // Leaving here keeps the normal append below from running before the
                            // user answers the dialog.
                            return;
                        } else if (item instanceof Poll) {
                            for (final Attachment item2 : attachments) {
                                if (item2 instanceof Poll) {
                                    DialogUtils.showConfirmDialogById(context, R.string.poll_will_be_removed, R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            attachments.remove(item2);
                                            attachments.addAll(items);
                                            notifyChanged(attachments);

                                        }
                                    });
                                    return;
                                }
                            }
                        }else if(item instanceof  LinkAttachment){
                            Iterator<Attachment> iterator = attachments.iterator();
                            while (iterator.hasNext()) {
                                if (iterator.next() instanceof LinkAttachment) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
                // Each pick is appended unless isSameAs matches an item already in the list, which
                // includes items appended earlier in this same loop, so duplicates within one pick
                // are dropped too.
                for (Attachment item : items) {
                    if (!containsAttachment(item)) {
                        attachments.add(item);
                    } else {
                        AdminLog.logInfo("Already has such attachment");
                    }
                }
                // Sent even when nothing was added, so the callback always gets a fresh set of
                // views.
                notifyChanged(attachments);
            }

            // Text coming from the dialog is passed on to the callback as an error message through
            // onError.
            @Override
            public void onTextSelected(String text) {
                if (callback != null) {
                    callback.onError(text);
                }
            }

            // A new place replaces any earlier one, and the callback gets a new removable view for
            // it.
            @Override
            public void onPlaceSelected(final Place place) {
                AttachmentsPicker.this.place = place;
                if (callback != null) {
                    callback.onPlaceChanged(createPlaceView(place));
                }
            }


        };
        // After recreation the old dialog fragment may still be attached under this tag; init
        // gives it the new activity and this picker's listener so its results reach this picker.
        if (((BaseActivity) context).getSupportFragmentManager().findFragmentByTag("dialog") != null) {
            AdminLog.logInfo("AttachmentsPickerFragment found");
            ((AttachmentsFragment2) ((BaseActivity) context).getSupportFragmentManager().findFragmentByTag("dialog")).init((Activity) context, listener);
        }
    }

    /**
     * Builds one comma-separated summary in a fixed order: media, market, poll, then other items.
     * Links show their URL instead of a title; the place is left out, as it goes as the lat and
     * long parameters (putLocationParams). Returns null when the info is null or has nothing
     * to list.
     */
    public static String buildAttachmentsString(AttachmentInfo items) {
        if (items != null) {
            ArrayList<String> strings = new ArrayList<>();
            if (items.getMediaItems() != null) {
                // The double cast through the raw ArrayList lets the list be read as
                // AttachmentItem elements; a different element type would only fail inside the
                // loop.
                for (AttachmentItem attach : (ArrayList<AttachmentItem>) (ArrayList) items.getMediaItems().getItems()) {
                    strings.add(attach.getAttachment().getTitle());
                }
            }
            if (items.getMarketItems() != null) {
                for (AttachmentItem attach : (ArrayList<AttachmentItem>) (ArrayList) items.getMarketItems().getItems()) {
                    strings.add(attach.getAttachment().getTitle());
                }
            }
            // The single poll sits between market items and other items, e.g. a media item "A", a
            // poll "Q" and a link "u" are joined in the order A, Q, u.
            if (items.getPoll() != null) {
                strings.add(items.getPoll().getTitle());
            }
            if (items.getOtherItems() != null) {
                for (AttachmentItem attach : (ArrayList<AttachmentItem>) (ArrayList) items.getOtherItems().getItems()) {
                    if (attach.getAttachment() instanceof LinkAttachment) {
                        strings.add(((LinkAttachment) attach.getAttachment()).getUrl());
                    } else if (!(attach.getAttachment() instanceof GeoAttachment)) {
                        strings.add(attach.getAttachment().getTitle());
                    }
                }
            }
            if (strings.size() > 0) {
                return CommonUtils.joinWithComma(strings);
            }
        }
        return null;
    }

    public void requestAttachment() {
        // Zero free slots means the limit is reached, e.g. maxCount 10 with 9 items and a place
        // gives 10 - 9 - 1 = 0; a toast is shown and the dialog does not open.
        if (maxCount - attachments.size() - (place == null ? 0 : 1) == 0) {
            Toast.makeText(context, R.string.max_attach_reaeched, Toast.LENGTH_SHORT).show();
            return;
        }
        // With a market item in the list, opening the picker needs confirmation: on yes that
        // market item is removed, the views refresh and then the dialog opens; returning here
        // means cancel leaves everything as it was and no dialog appears.
        for (final Attachment attachment : attachments) {
            if (attachment instanceof MarketItem) {
                DialogUtils.showConfirmDialogById(context, R.string.this_action_will_remove_market, R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        attachments.remove(attachment);
                        notifyChanged(attachments);
                        showPicker();
                    }
                });
                return;
            }
        }
        // Reached only when the list holds no market item.
        showPicker();
    }

    /**
     * Returns the AttachmentInfo of a Comment, WallPost or Message2 target and null for any other
     * type; uploadAttachments dereferences the result for the place and for every item kind except
     * polls.
     */
    private AttachmentInfo getAttachmentsContainer(Attachment a) {
        if (a instanceof Comment) {
            return ((Comment) a).getAttachmentInfo();
        } else if (a instanceof WallPost) {
            return ((WallPost) a).getOptions();
        } else if (a instanceof Message2) {
            return ((Message2) a).getAttachments();
        }
        return null;
    }

    public void saveState(Bundle savedInstanceState) {
        // An empty list writes no entry, so restoreState then finds no key and adds nothing.
        if (attachments.size() > 0) {
            ArrayList<Parcelable> pitems = new ArrayList<>();
            for (Attachment item : attachments) {
                // Every attachment is cast to Parcelable, so each type placed in the list must
                // implement it or saving throws ClassCastException.
                pitems.add((Parcelable) item);
            }
            // This key and the "place" key must match the ones restoreState reads.
            savedInstanceState.putParcelableArrayList("attachments_picker_state", pitems);
        }
        if (place != null) {
            savedInstanceState.putParcelable("place", place);
        }
    }


    /**
     * Appends without the duplicate or slot checks that the dialog path applies.
     */
    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
        notifyChanged(attachments);
    }

    private AttachmentItemView createPlaceView(Place place) {
        // Returning null lets callers pass the result straight to onPlaceChanged to clear the
        // shown place.
        if (place == null) {
            return null;
        }
        AttachmentItemView itemView = new AttachmentItemView(context, place);


        // Tapping the place view removes it from its parent, forgets the place and tells the
        // callback with null; the view must still have a parent at that moment.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) itemView.getParent()).removeView(itemView);
                AttachmentsPicker.this.place = null;
                if (callback != null) {
                    callback.onPlaceChanged(null);
                }
            }
        });

        return itemView;
    }

    /**
     * Views are rebuilt from scratch on every change, each one bound to its own item.
     */
    private ArrayList<AttachmentItemView> createItemViews(ArrayList<Attachment> items) {
        ArrayList<AttachmentItemView> views = new ArrayList<>();
        for (final Attachment item : items) {
            AttachmentItemView itemView = new AttachmentItemView(context, item);
            // Only the close image reacts: for a poll it opens an edit/delete menu, for anything
            // else it removes the item at once.
            itemView.getCloseImage().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // displays dialog for poll editing/deleting
                    if (item instanceof Poll) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // The menu index follows the array order: 0 is edit, 1 is delete.
                        builder.setItems(new String[]{context.getString(R.string.edit), context.getString(R.string.delete)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // click on edit menu item
                                        if (callback != null) {
                                            // Editing is left to the callback; the poll stays in
                                            // the list.
                                            callback.onPollEditRequested((Poll) item);
                                        }
                                        break;

                                    case 1:
                                        // click on delete menu item
                                        attachments.remove(item);
                                        // Notifying after the removal rebuilds all views, so the
                                        // removed one disappears.
                                        notifyChanged(attachments);
                                        break;


                                }
                            }
                        });
                        builder.show();

                    } else {

                        attachments.remove(item);
                        notifyChanged(attachments);
                    }
                }
            });
            views.add(itemView);
        }
        return views;
    }

    /**
     * set attachment's poll
     * @param poll poll to add
     * we allow only 1 poll per item
     * so firstly we remove existing poll and
     * then we add new one
     */
    public void setPoll(Poll poll) {

        // remove existing polls
        for (Attachment attachment : attachments) {
            // Only the first poll found is removed; the break right after the removal leaves the
            // for-each loop before its iterator would notice the change and throw
            // ConcurrentModificationException.
            if (attachment instanceof Poll) {
                attachments.remove(attachment);
                break;
            }
        }

        // attach new poll
        attachments.add(0, poll);
        notifyChanged(attachments);

    }

    public ArrayList<Attachment> getAttachments() {
        // The live list is returned; changes made through it skip notifyChanged, so the views are
        // not rebuilt.
        return attachments;
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored items are appended to whatever the list already holds rather than replacing
            // it.
            if (savedInstanceState.containsKey("attachments_picker_state")) {
                ArrayList<Parcelable> pitems = savedInstanceState.getParcelableArrayList("attachments_picker_state");
                for (Parcelable item : pitems) {
                    attachments.add((Attachment) item);
                }
            }
            // Called even when no saved list exists, so the callback always gets current views.
            notifyChanged(attachments);

            // A missing place key yields null, which clears the place and sends
            // onPlaceChanged(null).
            place = savedInstanceState.getParcelable("place");
            if (callback != null) {
                callback.onPlaceChanged(createPlaceView(place));
            }
        }

    }

    public void putLocationParams(RequestParams params) {
        // With no place, no lat or long parameter is added.
        if (place != null) {
            params.put("lat", place.getLatitude());
            params.put("long", place.getLongitude());
        }
    }


    public boolean hasAttachments() {
        // A place alone counts as an attachment.
        return getAttachments().size() > 0 || place != null;
    }

    /**
     * @param id           - local img path
     * @param photo
     * @param items        - attachments container of the uploading item
     * @param labels
     */
    private boolean onPhotoUploaded(String id, Photo photo, AttachmentInfo items, ArrayList<String> labels) {
        // Wraps the server's photo as a "photo" media item that replaces the local placeholder.
        AttachmentItem attach = new AttachmentItem();
        attach.setType("photo");
        attach.setAttachment(photo);
        // Only paths still pending in labels are handled; an unknown path changes nothing and
        // returns false.
        if (labels.contains(id)) {

            if (items.getMediaItems() == null) {
                items.setMediaItems(new ItemList(AttachmentItem.class));
            }

            // Every placeholder whose local path equals id is removed; i-- keeps the index on the
            // element that slid into the freed slot, e.g. with matches at 1 and 2, removing 1
            // shifts the second match to 1, and i-- then i++ checks 1 again.
            for (int i = 0; i < items.getMediaItems().getItems().size(); i++) {
                AttachmentItem attachmentItem = (AttachmentItem) items.getMediaItems().getItems().get(i);
                if (attachmentItem.getAttachment() instanceof Photo &&
                        ((Photo) attachmentItem.getAttachment()).getLocalPath() != null &&
                        ((Photo) attachmentItem.getAttachment()).getLocalPath().equals(id)) {
                    items.getMediaItems().getItems().remove(attachmentItem);
                    i--;
                }
            }
            // The uploaded photo is appended at the end of the media list, not at the
            // placeholder's former position.
            items.getMediaItems().getItems().add(attach);

            labels.remove(id);
            // True only when this upload emptied labels, i.e. it was the last pending photo of the
            // target item.
            if (labels.size() == 0) {
                AdminLog.logInfo("AttachmentsPicker: onPhotoUploaded");

                return true;
            }
        }
        // Also reached when labels still holds other pending paths; removing an id that is already
        // gone does nothing.
        labels.remove(id);
        AdminLog.logInfo("AttachmentsPicker: onPhotoUploaded");
        return false;
    }

    public MediaUploader.UploadListener uploadAttachment(Attachment attachment) {
        // Same as uploadAttachments with no upload callback.
        return uploadAttachments(attachment, null);
    }

    private void notifyChanged(ArrayList<Attachment> items) {
        // Without a callback no views are built.
        if (callback != null) {
            callback.onItemsChanged(createItemViews(items));
        }
    }

    /**
     * adds the picked attachments to the given item and starts uploading local photos
     */
    public MediaUploader.UploadListener uploadAttachments(Attachment attachment, final UploadCallback callback) {

        // Comments and wall posts share the chat-photo listener and messages get the message-photo
        // listener; any other target gets no listener and the method returns null.
        boolean isComment = attachment instanceof Comment;
        MediaUploader.UploadListener listener = null;

        if (isComment || attachment instanceof WallPost) {

            listener = new MediaUploader.ChatPhotoListener() {
                // Pending paths are read from Comment.getLabels or WallPost.getTags, the same
                // lists the loop below fills before each upload starts.
                @Override
                public boolean onChatPhotoUploaded(String imgPath, Photo photo) {
                    AttachmentInfo items = null;
                    ArrayList<String> labels = null;
                    if (attachment instanceof Comment) {
                        items = ((Comment) attachment).getAttachmentInfo();
                        labels = ((Comment) attachment).getLabels();
                    } else {
                        items = ((WallPost) attachment).getOptions();
                        labels = ((WallPost) attachment).getTags();
                    }
                    return onPhotoUploaded(imgPath, photo, items, labels);
                }

                @Override
                public void onError(String path, String error) {
                    if (callback != null) {
                        callback.onFinished();
                    }
                }
            };

            // Registered before any upload starts so no result for these paths is missed; it is
            // also the value returned.
            MediaUploader.getInstance().addListener(listener);

        } else if (attachment instanceof Message2) {
            listener = new MediaUploader.MessagePhotoListener() {
                @Override
                public boolean onMessagePhotoUploaded(String imgPath, Photo photo) {
                    AttachmentInfo items = ((Message2) attachment).getAttachments();
                    ArrayList<String> labels = ((Message2) attachment).getTags();
                    // True once the last pending photo of the message has arrived.
                    if (onPhotoUploaded(imgPath, photo, items, labels)) {
                        return true;
                    }
                    return false;
                }

                @Override
                public void onProgress(String path, int progress) {
                    if (callback != null) {
                        Message2 msg = (Message2) attachment;
                        if (msg.getTags().contains(path)) {
                            msg.setUploadProgress(progress);
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onProgress();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(String path, String error) {
                    if (callback != null) {
                        callback.onFinished();
                    }
                }
            };
            MediaUploader.getInstance().addListener(listener);

        }
        // Every picked item is copied into the target's containers: photos, albums, videos and
        // market albums go to media items, market items to market items, and documents, pages,
        // links, wall posts and audio to other items.
        for (Attachment item : attachments) {
            // The message is marked uploading inside the loop, so only when the list is non-empty.
            if (attachment instanceof Message2) {
                ((Message2) attachment).getAttachments().setUploading(true);
            }
            // A Document with a local file becomes a placeholder Photo carrying its path, which
            // onPhotoUploaded later swaps for the uploaded photo.
            if (item instanceof Document) {
                Document doc = (Document) item;

                // A null ownerId is sent to uploadChatPhoto as 0.
                long oid = ownerId == null ? 0L : ownerId;
                AttachmentItem attach = new AttachmentItem();
                attach.setType("photo");
                Photo image = new Photo();

                // Documents without a file are skipped and add nothing to the target.
                if (doc.file == null) {
                    continue;
                }

                image.setLocalPath(doc.file.getAbsolutePath());
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Decoding with inJustDecodeBounds reads only the image size without loading
                // pixels; a file that cannot be decoded leaves the width and height at -1.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(doc.file.getAbsolutePath(), o);
                int width = o.outWidth;
                int height = o.outHeight;
                image.setWidth(width);
                image.setHeight(height);
                image.initSizes();
                attach.setAttachment(image);
                AttachmentInfo items = getAttachmentsContainer(attachment);
                // The container list is created lazily, as in each branch below, since the target
                // may have no media yet.
                if (items.getMediaItems() == null) {
                    items.setMediaItems(new ItemList(AttachmentItem.class));
                }
                items.getMediaItems().getItems().add(attach);

                // Marks the target container as uploading while placeholders wait for
                // onPhotoUploaded.
                items.setUploading(true);
                // The local path is added to the target's labels or tags before the upload starts,
                // so the listener above can match each result by that path; messages use
                // uploadMessagePhoto with the ownerId as given.
                if (isComment) {
                    ((Comment) attachment).getLabels().add(doc.file.getAbsolutePath());
                    MediaUploader.getInstance().uploadChatPhoto(oid, doc.file.getAbsolutePath());

                } else if (attachment instanceof WallPost) {
                    ((WallPost) attachment).getTags().add(doc.file.getAbsolutePath());
                    MediaUploader.getInstance().uploadChatPhoto(oid, doc.file.getAbsolutePath());
                } else if (attachment instanceof Message2) {
                    ((Message2) attachment).getTags().add(doc.file.getAbsolutePath());
                    MediaUploader.getInstance().uploadMessagePhoto(doc.file.getAbsolutePath(), ownerId);
                }

            } else if (item instanceof Photo) {
                // An already uploaded photo needs no upload and goes straight into media items.
                Photo photo = (Photo) item;
                AttachmentItem attach = new AttachmentItem();
                attach.setType("photo");
                attach.setAttachment(photo);
                AttachmentInfo items = getAttachmentsContainer(attachment);
                if (items.getMediaItems() == null) {
                    items.setMediaItems(new ItemList(AttachmentItem.class));
                }
                items.getMediaItems().getItems().add(attach);
            } else if (item instanceof Album) {
                Album album = (Album) item;
                AttachmentItem attach = new AttachmentItem();
                attach.setType("album");
                attach.setAttachment(album);
                AttachmentInfo items = getAttachmentsContainer(attachment);
                if (items.getMediaItems() == null) {
                    items.setMediaItems(new ItemList(AttachmentItem.class));
                }
                items.getMediaItems().getItems().add(attach);
            } else if (item instanceof Video) {
                Video photo = (Video) item;
                AttachmentItem attach = new AttachmentItem();
                attach.setType("video");
                attach.setAttachment(photo);
                AttachmentInfo items = getAttachmentsContainer(attachment);
                if (items.getMediaItems() == null) {
                    items.setMediaItems(new ItemList(AttachmentItem.class));
                }
                items.getMediaItems().getItems().add(attach);
            } else if (item instanceof DocumentAttachment) {

                DocumentAttachment photo = (DocumentAttachment) item;
                AttachmentItem attach = new AttachmentItem();
                attach.setType("doc");
                attach.setAttachment(photo);
                AttachmentInfo items = getAttachmentsContainer(attachment);
                if (items.getOtherItems() == null) {
                    items.setOtherItems(new ItemList(AttachmentItem.class));
                }
                items.getOtherItems().getItems().add(attach);
            } else if (item instanceof Page) {

                Page photo = (Page) item;
                AttachmentItem attach = new AttachmentItem();
                attach.setType("page");
                attach.setAttachment(photo);
                AttachmentInfo items = getAttachmentsContainer(attachment);
                if (items.getOtherItems() == null) {
                    items.setOtherItems(new ItemList(AttachmentItem.class));
                }
                items.getOtherItems().getItems().add(attach);
            } else if (item instanceof MarketItem) {
                MarketItem photo = (MarketItem) item;
                AttachmentItem attach = new AttachmentItem();
                attach.setType("market");
                attach.setAttachment(photo);
                AttachmentInfo items = getAttachmentsContainer(attachment);
                if (items.getMarketItems() == null) {
                    items.setMarketItems(new ItemList(AttachmentItem.class));
                }
                items.getMarketItems().getItems().add(attach);
            } else if (item instanceof MarketAlbum) {
                MarketAlbum photo = (MarketAlbum) item;
                AttachmentItem attach = new AttachmentItem();
                attach.setType("market_album");
                attach.setAttachment(photo);
                AttachmentInfo items = getAttachmentsContainer(attachment);
                if (items.getMediaItems() == null) {
                    items.setMediaItems(new ItemList(AttachmentItem.class));
                }
                items.getMediaItems().getItems().add(attach);
            } else if (item instanceof Poll) {
                // A poll is stored only on a wall post; for comments and messages it is dropped.
                Poll poll = (Poll) item;
                // set poll to the wall post only
                if (attachment instanceof WallPost) {
                    ((WallPost) attachment).getOptions().setPoll(poll);
                }
            } else if (item instanceof LinkAttachment){
                LinkAttachment linkAttachment = (LinkAttachment) item;
                AttachmentItem attach = new AttachmentItem();
                attach.setType("link");
                attach.setAttachment(linkAttachment);
                AttachmentInfo items = getAttachmentsContainer(attachment);
                if (items.getOtherItems() == null) {
                    items.setOtherItems(new ItemList(AttachmentItem.class));
                }
                items.getOtherItems().getItems().add(attach);
            } else if (item instanceof WallPost) {
                WallPost wallPost = (WallPost) item;
                AttachmentItem attach = new AttachmentItem();
                attach.setType("wall");
                attach.setAttachment(wallPost);
                AttachmentInfo items = getAttachmentsContainer(attachment);
                if (items.getOtherItems() == null) {
                    items.setOtherItems(new ItemList(AttachmentItem.class));
                }
                items.getOtherItems().getItems().add(attach);
            } else if (item instanceof Audio){
                Audio audio = (Audio) item;
                AttachmentItem attach = new AttachmentItem();
                attach.setType("audio");
                attach.setAttachment(audio);
                AttachmentInfo items = getAttachmentsContainer(attachment);
                if (items.getOtherItems() == null) {
                    items.setOtherItems(new ItemList(AttachmentItem.class));
                }
                items.getOtherItems().getItems().add(attach);
            }
        }

        // The place becomes a "geo" item in other items, carrying the coordinates as strings
        // alongside the Place itself.
        if (place != null) {
            AttachmentItem attach = new AttachmentItem();
            attach.setType("geo");
            GeoAttachment geoAttachment = new GeoAttachment();
            geoAttachment.setPlace(place);
            geoAttachment.setLatitude(String.valueOf(place.getLatitude()));
            geoAttachment.setLongitude(String.valueOf(place.getLongitude()));
            attach.setAttachment(geoAttachment);
            AttachmentInfo items = getAttachmentsContainer(attachment);
            if (items.getOtherItems() == null) {
                items.setOtherItems(new ItemList(AttachmentItem.class));
            }
            items.getOtherItems().getItems().add(attach);
        }
        // The picker is emptied after copying, so a second call adds nothing to a target.
        place = null;
        attachments.clear();

        if (this.callback != null) {
            // place is null by now, so the callback receives null and clears the place view.
            this.callback.onPlaceChanged(createPlaceView(place));
        }
        notifyChanged(attachments);
        return listener;
    }

    public void setAttachments(AttachmentInfo service) {
        // Null input leaves the list and place as they were.
        if (service != null) {
            // Replaces the current list and place with the contents of an existing item, in the
            // order media, other, poll, market.
            attachments.clear();
            place = null;
            ArrayList<AttachmentItemView> views = new ArrayList<>();

            if (service.getMediaItems() != null) {
                for (AttachmentItem item : (ArrayList<AttachmentItem>) (ArrayList) service.getMediaItems().getItems()) {
                    Attachment a = item.getAttachment();
                    attachments.add(a);
                }
            }
            if (service.getOtherItems() != null) {
                for (AttachmentItem item : (ArrayList<AttachmentItem>) (ArrayList) service.getOtherItems().getItems()) {

                    // A geo item sets the place instead of joining the list; with several, the
                    // last one wins, and the callback gets a view for each.
                    if (item.getAttachment() instanceof GeoAttachment) {
                        place = ((GeoAttachment) item.getAttachment()).getPlace();
                        if (callback != null) {
                            callback.onPlaceChanged(createPlaceView(place));
                        }
                    } else {
                        Attachment a = item.getAttachment();
                        attachments.add(a);
                    }
                }
            }
            if (service.getPoll() != null) {
                attachments.add(service.getPoll());
            }
            if (service.getMarketItems() != null) {
                for (AttachmentItem item : (ArrayList<AttachmentItem>) (ArrayList) service.getMarketItems().getItems()) {
                    attachments.add(item.getAttachment());
                }
            }
            notifyChanged(attachments);
        }

    }

    /**
     * Attachments callback
     */
    public static interface AttachmentsListener {

        /**
         * when attachment list changed
         */
        void onItemsChanged(ArrayList<AttachmentItemView> items);

        /**
         * Receives a removable view for the current place, or null when the place is cleared.
         */
        void onPlaceChanged(AttachmentItemView geoView);

        /**
         * when error occurs
         */
        void onError(String text);


        /**
         * when poll edit is requested
         *
         * @param poll - poll object
         */
        void onPollEditRequested(Poll poll);
    }


    /**
     * callback class for photo upload callbacks
     */
    public static interface UploadCallback {
        /**
         * The upload listeners here call it only from onError.
         */
        void onFinished();

        /**
         * Called on the UI thread after a message's upload progress is stored.
         */
        void onProgress();
    }

    public void onUploadError(String e) {


    }
}
