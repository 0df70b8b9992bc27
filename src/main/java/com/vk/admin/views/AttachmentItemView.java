/*
 * Shows a compact preview of an attachment with a close button. Images from the cached document
 * file, photos, videos and market albums are cropped to a fixed size with rounded corners, and
 * most other types get an icon with one line of text. setBaseObject stores the attachment and
 * binds it at once. bindAttachment branches on the runtime class, and the iconRes sentinel decides
 * at the end whether the icon-and-text block is shown. Photo, video and album images try Picasso's
 * cache before the network.
 */
package com.vk.admin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.cache.Document;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Audio;
import com.vk.admin.model.LinkAttachment;
import com.vk.admin.model.MoneyTransfer;
import com.vk.admin.model.Place;
import com.vk.admin.model.Video;
import com.vk.admin.model.WallPost;
import com.vk.admin.attachment.DocumentAttachment;
import com.vk.admin.api.market.album.MarketAlbum;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.attachments.Album;
import com.vk.admin.attachments.Photo;
import com.vk.admin.d.t.poll.Poll;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.RoundedBitmapTransformation;

public class AttachmentItemView extends FrameLayout {

    private ImageView imageView, iconView, closeView;
    private TextView textView, durationView;

    private Context context;
    private ViewGroup textLayout;

    /**
     * Pixel size that every loaded image is cropped and resized to, computed once from dp.
     */
    private static final int imageWidth = CommonUtils.dpToPx(96.0F);
    private static final int imageHeight = CommonUtils.dpToPx(72.0F);
    /**
     * Rounds corners with a 4 dp radius; this one instance is reused by every request this view
     * makes.
     */
    RoundedBitmapTransformation cornerTransform = new RoundedBitmapTransformation(CommonUtils.dpToPx(4.0F), 0);

    private Attachment attachment;

    /**
     * Every constructor funnels into the three-argument one, which inflates attachment_view and
     * looks up the child views.
     */
    public AttachmentItemView(Context context) {
        this(context, null, 0);
    }

    public AttachmentItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttachmentItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        final View root = LayoutInflater.from(this.context).inflate(R.layout.attachment_view, this);
        imageView = root.findViewById(R.id.image_view);
        iconView = root.findViewById(R.id.icon);
        textView = root.findViewById(R.id.text);
        closeView = root.findViewById(R.id.close);
        textLayout = root.findViewById(R.id.text_layout);
        durationView = root.findViewById(R.id.duration);
    }

    /**
     * Chains to the inflating constructor first, because binding writes into views that must
     * already exist.
     */
    public AttachmentItemView(Context context, Attachment attachment) {
        this(context, null, 0);
        setBaseObject(attachment);
    }

    public ImageView getCloseImage() {
        return closeView;
    }

    public ImageView getIconImageView() {
        return iconView;
    }

    /**
     * More than a getter: it also hides the text and shows the close button, so fetching the image
     * view switches the item into image mode.
     */
    public ImageView getImageView() {
        textView.setVisibility(GONE);
        closeView.setVisibility(VISIBLE);
        return imageView;
    }

    public void setBaseObject(Attachment boj) {
        this.attachment = boj;
        bindAttachment();
    }

    /**
     * Shows a plain text item regardless of any bound attachment: it clears the image with
     * resource 0, hides the close button and shows the text block.
     */
    public void setText(String text) {
        imageView.setImageResource(0);
        closeView.setVisibility(GONE);
        textLayout.setVisibility(VISIBLE);
        textView.setText(text);
    }

    private void bindAttachment() {
        // A null attachment changes nothing, so the views keep their previous state.
        if (attachment != null) {
            closeView.setVisibility(VISIBLE);
            String text = null;
            // -1 means no icon. Only branches that assign a resource show the text block, so
            // documents from the cache, photos and videos end with it hidden.
            int iconRes = -1;

            if (attachment instanceof Document) {
                Document doc = (Document) attachment;

                // The cached document's file is loaded directly, with no cache-only first attempt.
                RequestCreator request = Picasso.get().load(doc.file);
                // centerCrop() with resize(96x72dp) shrinks the bitmap before
                // the corner transform is applied.
                request.centerCrop();
                request.resize(imageWidth, imageHeight);

                request.transform(cornerTransform);

                request.into(imageView);
            } else if (attachment instanceof Photo) {
                final String url = ((Photo) attachment).getUrl();

                // A null or empty URL skips the load and leaves the image as it was.
                if (url != null && url.length() > 0) {
                    RequestCreator request = Picasso.get()
                            .load(url);

                    // The first load is served only from Picasso's caches. onError repeats it with
                    // the normal policy and the same crop, size and corner transform, so both
                    // paths produce the same image.
                    request.networkPolicy(NetworkPolicy.OFFLINE);
                    request.centerCrop();
                    request.resize(imageWidth, imageHeight);
                    request.transform(cornerTransform);
                    request.into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            RequestCreator request = Picasso.get()
                                    .load(url);
                            request.centerCrop();
                            request.resize(imageWidth, imageHeight);
                            request.transform(cornerTransform);
                            request.into(imageView);
                        }
                    });
                }
            } else if (attachment instanceof Video) {
                Video video = (Video) attachment;

                final String url = video.getPreviewUrl();
                if (url != null && url.length() > 0) {
                    RequestCreator request = Picasso.get()
                            .load(url);
                    request.centerCrop();
                    request.resize(imageWidth, imageHeight);
                    request.transform(cornerTransform);
                    request.networkPolicy(NetworkPolicy.OFFLINE);
                    request.into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            RequestCreator request = Picasso.get()
                                    .load(url);
                            request.centerCrop();
                            request.resize(imageWidth, imageHeight);
                            request.transform(cornerTransform);
                            request.into(imageView);
                        }
                    });
                }

                // Videos also show their duration, formatted by CommonUtils.formatDuration.
                durationView.setVisibility(VISIBLE);
                durationView.setText(CommonUtils.formatDuration(video.getDuration()));
            } else if (attachment instanceof DocumentAttachment) {
                DocumentAttachment doc = (DocumentAttachment) attachment;

                text = doc.getDocTitle();
                iconRes = R.drawable.ic_document_white_24dp;
            } else if (attachment instanceof MarketItem) {
                MarketItem item = (MarketItem) attachment;

                text = item.getTitle();
                iconRes = R.drawable.ic_shopping_cart_white_24dp;
            } else if (attachment instanceof MarketAlbum) {
                MarketAlbum album = (MarketAlbum) attachment;

                // Two lines: the market_album label, a newline, then the album title.
                text = context.getString(R.string.market_album) + "\n" + album.getTitle();

                // The album photo may be absent; a null photo yields a null URL, which skips the
                // load below.
                final String url = album.getPhoto() != null ? album.getPhoto().getUrl() : null;
                if (url != null && url.length() > 0) {
                    RequestCreator request = Picasso.get()
                            .load(url);

                    request.networkPolicy(NetworkPolicy.OFFLINE);
                    request.centerCrop();
                    request.resize(imageWidth, imageHeight);
                    request.transform(cornerTransform);
                    request.into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            RequestCreator request = Picasso.get()
                                    .load(url);
                            request.centerCrop();
                            request.resize(imageWidth, imageHeight);
                            request.transform(cornerTransform);
                            request.into(imageView);
                        }
                    });
                }

                // Market albums load an image and also set an icon, so they show both the picture
                // and the text block.
                iconRes = R.drawable.ic_shopping_cart_white_24dp;
            } else if (attachment instanceof Album) {
                Album album = (Album) attachment;

                text = album.getAlbumTitle();

                iconRes = R.drawable.ic_photo_library_white_24dp;
            } else if (attachment instanceof Poll) {
                Poll poll = (Poll) attachment;

                text = poll.getQuestion();

                iconRes = R.drawable.ic_poll_white_24dp;
            } else if (attachment instanceof LinkAttachment) {
                LinkAttachment link = (LinkAttachment) attachment;
                text = link.getLink();

                iconRes = R.drawable.ic_link_white_24dp;
            } else if (attachment instanceof Audio) {
                Audio audio = (Audio) attachment;
                // Joined as title, " - ", artist; for example, title Song and artist Band give
                // "Song - Band".
                text = audio.getTitle() + " - " + audio.getArtist();

                iconRes = R.drawable.ic_music_white_24dp;
            } else if (attachment instanceof Place) {
                Place place = (Place) attachment;
                text = place.getTitle2();

                iconRes = R.drawable.ic_place_white_24dp;
            } else if (attachment instanceof WallPost) {
                WallPost place = (WallPost) attachment;
                text = App.getInstance().getString(R.string.wall_post);

                iconRes = R.drawable.ic_wall_post_white_24dp;
            } else if (attachment instanceof MoneyTransfer) {
                MoneyTransfer transfer = (MoneyTransfer) attachment;

                text = App.getInstance().getString(R.string.money_transfer);

                iconRes = R.drawable.ic_monetization_on_white_24dp;
            }


            // Only branches that set an icon get here with iconRes at least 0 and show the icon
            // and text. For the other types the text block is hidden.
            if (iconRes >= 0) {
                textLayout.setVisibility(VISIBLE);
                iconView.setImageResource(iconRes);
                textView.setText(text);
            } else textLayout.setVisibility(GONE);
        }
    }
}
