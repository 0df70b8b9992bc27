/*
 * Shows one attachment as a row with an icon or thumbnail, a title and subtitle, an optional
 * action button, an overflow menu and, for voice messages, a waveform, and opens the matching
 * screen when tapped. set() first resets the image, then branches on the attachment's runtime
 * class to fill the views, and finally applies size, padding and visibility to every non-audio
 * case. The same instance listens for clicks on the row, the image, the action button and the
 * overflow button. onClick therefore branches on the attachment stored by set(), and on the tapped
 * view's id only for documents, so set() must run before any click.
 */
package com.vk.admin.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.PhotoViewerActivity;
import com.vk.admin.activities.WebViewActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.AudioMessage;
import com.vk.admin.model.BoardTopic;
import com.vk.admin.model.GeoAttachment;
import com.vk.admin.model.LinkAttachment;
import com.vk.admin.model.MoneyTransfer;
import com.vk.admin.model.Note;
import com.vk.admin.model.Page;
import com.vk.admin.model.WallPost;
import com.vk.admin.attachment.DocumentAttachment;
import com.vk.admin.attachments.Photo;
import com.vk.admin.fragments.ShareDialogFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DocumentDownloader;
import com.vk.admin.utils.LinkOpener;
import com.vk.admin.utils.PluralFormatter;

import java.util.ArrayList;

public class AttachmentDocView extends FrameLayout implements View.OnClickListener {
    /**
     * When false, the overflow popup hides its share item; it starts true and changes only through
     * setSharingEnabled.
     */
    private boolean sharingEnabled = true;
    private MyTextView title, subtitle;
    private ImageView image;
    private ImageButton overflowButton;
    private WaveformView waveform;
    private View textLayout;

    private Context context;
    private Attachment attachment;

    private AppCompatButton actionButton;

    /**
     * Pixel sizes computed once from dp when the class loads: the default square for the image, a
     * larger square for links with a button, and the inset used for topic, wall post and money
     * transfer icons.
     */
    private static int iconSize = CommonUtils.dpToPx(40.0F);
    private static int thumbnailSize = CommonUtils.dpToPx(90.0F);
    private static int contentPadding = CommonUtils.dpToPx(10.0F);

    /**
     * Formats a topic's comment count with the plural strings whose names start with comments_x_.
     */
    private static PluralFormatter commentsFormatter = new PluralFormatter("comments_x_");

    public AttachmentDocView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public AttachmentDocView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public AttachmentDocView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * Switches the row into voice-message mode: it hides the text and the overflow button, shows
     * the waveform, and turns the image into a play control whose icon follows the waveform's
     * start and stop callbacks.
     */
    private void setAudioMessage(AudioMessage audioMessage) {
        overflowButton.setVisibility(GONE);
        textLayout.setVisibility(GONE);
        waveform.setVisibility(VISIBLE);
        waveform.setListener(new WaveformView.PlaybackListener() {
            @Override
            public void onPlayStarted() {
                image.setImageResource(R.drawable.ic_pause_white_24dp);
            }

            @Override
            public void onPlayStopped() {
                image.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            }
        });
        // Tints the round background with the cached theme's primary color instead of the default
        // tint that set() applied.
        image.getBackground().setColorFilter(ThemeColors.getCachedInstance().getColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        image.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // This listener replaces the one set() installed, so tapping the image starts playback
        // instead of reaching onClick.
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                waveform.play(audioMessage);
            }
        });

        waveform.setAudioMessage(audioMessage);
    }

    @Override
    public void onClick(View view) {
        // Documents are the only type for which the tapped view matters: the overflow button opens
        // a popup menu, and any other tapped view opens the document itself.
        if (attachment instanceof DocumentAttachment) {
            if (view.getId() == R.id.overflow) {
                final DocumentDownloader downloader = new DocumentDownloader(context);
                final PopupMenu menu = new PopupMenu(context, overflowButton);
                menu.inflate(R.menu.document_file_popup);
                // With sharing off, share is hidden; with sharing on, add_to_my_docs is forced
                // visible, so the layout's own default for that item applies only when sharing is
                // off. Edit and delete are hidden in both cases.
                if (!sharingEnabled) {
                    menu.getMenu().findItem(R.id.share).setVisible(false);
                } else {
                    menu.getMenu().findItem(R.id.add_to_my_docs).setVisible(true);
                }
                menu.getMenu().findItem(R.id.edit).setVisible(false);
                menu.getMenu().findItem(R.id.delete).setVisible(false);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        DocumentAttachment document = (DocumentAttachment) attachment;
                        if (item.getItemId() == R.id.download) {
                            downloader.download(document);
                        } else if (item.getItemId() == R.id.share) {
                            ShareDialogFragment.showShareSheetWithOptions(
                                    context,
                                    document,
                                    false,
                                    true,
                                    true,
                                    null);
                        } else if (item.getItemId() == R.id.add_to_my_docs) {
                            // The fetched result is not read here; a successful callback only
                            // shows the docAdded toast.
                            downloader.fetchDocument(document, new DocumentDownloader.ResultCallback() {
                                @Override
                                public void onResult(Object result) {
                                    Toast.makeText(App.getInstance(), R.string.docAdded, Toast.LENGTH_SHORT).show();

                                }
                            });
                        }
                        // Returns true for every item, including ids that match no branch, so each
                        // click counts as handled.
                        return true;
                    }
                });
                menu.show();
            } else {
                DocumentAttachment doc = (DocumentAttachment) attachment;
                // Documents of type 3 open in the web view with their URL and title. Other
                // documents open a photo viewer only when they have a preview; without one the tap
                // does nothing.
                if (doc.getType() == 3) {
                    WebViewActivity.start(context, doc.getUrl(), doc.getDocTitle());
                }
                else if (doc.getPreview() != null) {
                    // The viewer takes a list and a start index, so the preview alone goes into a
                    // one-element list opened at index 0.
                    ArrayList<Attachment> list = new ArrayList<>();
                    list.add(doc.getPreview());
                    PhotoViewerActivity.start(context, list, 0, false, null);
                }
            }
        } else if (attachment instanceof GeoAttachment) {
            GeoAttachment geo = (GeoAttachment) attachment;

            try {
                // Builds a geo URI that puts the point both in the path and in the q query, with
                // zoom 16. For latitude 10.5 and longitude 20.25 this gives
                // geo:10.5,20.25?q=10.5%2C20.25&z=16, because Uri.encode escapes the comma in the
                // query part.
                String uri = "geo:" + geo.getLatitude() + "," + geo.getLongitude();
                uri += ("?q=" + Uri.encode(geo.getLatitude() + "," + geo.getLongitude()) + "&z=16");
                Uri geoUri = Uri.parse(uri);
                AdminLog.logInfo(uri);
                Intent mapCall = new Intent(Intent.ACTION_VIEW, geoUri);
                context.startActivity(mapCall);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
            }
        } else if (attachment instanceof LinkAttachment) {
            LinkAttachment link = (LinkAttachment) attachment;
            LinkOpener.checkLinkAndOpen(link.getLink());
        } else if (attachment instanceof Note) {
            // Notes and pages both open WebViewActivity through url and title extras; a note
            // always gets the generic note title, while a page passes its own title.
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", ((Note) attachment).getViewUrl());
            intent.putExtra("title", context.getString(R.string.note));
            context.startActivity(intent);
        } else if (attachment instanceof Page) {
            Page page = (Page) attachment;
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", page.getUrl());
            intent.putExtra("title", page.getTitle());
            context.startActivity(intent);
        } else if (attachment instanceof BoardTopic) {
            BoardTopic topic = (BoardTopic) attachment;
            Intent intent = new Intent(context, WrapperActivity.class);
            // WrapperActivity picks its screen from fragment_id. This branch sends 57 with the
            // topic id, the topic's owner as group_id, and the title converted to a String.
            intent.putExtra("fragment_id", 57);
            intent.putExtra("topic_id", topic.getId());
            intent.putExtra("group_id", topic.getOwnerId());
            intent.putExtra("title", topic.getTitle().toString());
            context.startActivity(intent);
        } else if (attachment instanceof WallPost) {
            WallPost topic = (WallPost) attachment;
            Intent intent = new Intent(context, WrapperActivity.class);
            intent.putExtra("fragment_id", 21);
            // A zero toId falls back to fromId, so owner_id is always one of the two.
            if (topic.getToId() != 0) {
                intent.putExtra("owner_id", topic.getToId());
            } else {
                intent.putExtra("owner_id", topic.getFromId());
            }
            intent.putExtra("item_id", topic.getPostId());
            context.startActivity(intent);
        }
    }

    /**
     * Can be called again on the same view. It cancels pending loads and resets the image tint
     * first. At the end it resets the size, padding, action button, text block and waveform for
     * every non-audio branch, so leftovers from an earlier voice message or button link are
     * undone.
     */
    public void set(final Attachment obj) {
        // Defaults that the branches may override: no padding, no action button and the standard
        // icon size. The local iconSize shadows the static field, so a branch can enlarge it for
        // this call alone.
        int padding = 0;
        int buttonVisibility = GONE;
        int iconSize = AttachmentDocView.iconSize;

        attachment = obj;
        // Cancelling a pending Picasso request for this image keeps a picture from an earlier
        // attachment from landing after the new one is bound.
        Picasso.get().cancelRequest(image);
        // Default icon look: a tinted background at alpha 51 and a tinted foreground. The
        // thumbnail branches clear the foreground filter, and button links also hide the
        // background.
        image.getBackground().setColorFilter(0xFF6E97C3, PorterDuff.Mode.SRC_ATOP);
        image.getBackground().setAlpha(51);
        image.setColorFilter(0xFF6D98C3, PorterDuff.Mode.SRC_ATOP);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Puts this view back as the image's click listener, since voice-message mode replaces it
        // with a play listener.
        image.setOnClickListener(this);

        if (obj instanceof DocumentAttachment) {
            DocumentAttachment doc = (DocumentAttachment) obj;

            // Voice messages return early, so none of the shared finishing steps at the end of the
            // method run. The image gets the default square size and zero padding here instead,
            // and the action button is hidden directly.
            if (doc.getAudioMessage() != null) {
                setAudioMessage(doc.getAudioMessage());
                actionButton.setVisibility(GONE);
                RelativeLayout.LayoutParams audioParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
                audioParams.width = iconSize;
                audioParams.height = iconSize;
                image.setLayoutParams(audioParams);
                image.setPadding(0, 0, 0, 0);
                return;
            }

            // A thumbnail is loaded and cropped into a circle. Without one, the icon comes from
            // the second element of the type style array, cast to a resource id.
            if (doc.getThumbUrl() != null) {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setColorFilter(null);
                RequestCreator creator = Picasso.get()
                        .load(doc.getThumbUrl());
                CircleTransform transform = new CircleTransform();
                creator.transform(transform);
                creator.into(image);
            } else {
                Object[] style = DocumentAttachment.getTypeStyle(doc);
                image.setImageResource((int) style[1]);
            }

            title.setText(doc.getDocTitle());
            subtitle.setText(doc.getSizeText());

            overflowButton.setVisibility(VISIBLE);
        } else if (obj instanceof GeoAttachment) {
            GeoAttachment geo = (GeoAttachment) obj;

            if (geo.getPlace() != null)
                title.setText(geo.getPlace().getTitle2());
            else
                title.setText(R.string.unknown_place);

            subtitle.setText(R.string.place);
            image.setImageResource(R.drawable.ic_place_white_24dp);

            overflowButton.setVisibility(GONE);
        } else if (obj instanceof LinkAttachment) {
            LinkAttachment link = (LinkAttachment) obj;

            title.setText(link.getTitle());
            overflowButton.setVisibility(GONE);

            // Links with a button type get the larger thumbnail, their caption as subtitle and a
            // visible action button carrying the button title. Plain links show the URL and a
            // generic icon at the default size.
            if (link.getButtonType() != null) {
                iconSize = thumbnailSize;
                subtitle.setText(link.getCaption());
                actionButton.setText(link.getButtonTitle());

                Photo photo = link.getPhoto();

                if (photo != null) {
                    final String photoUrl = photo.getLargeUrl();

                    // A null or empty URL skips the load, so the image keeps its previous content.
                    if (photoUrl != null && photoUrl.length() > 0) {
                        RequestCreator creator = Picasso
                                .get()
                                .load(photoUrl);

                        // The first attempt is served only from Picasso's caches; if that fails,
                        // onError repeats the load with the default network policy.
                        creator.networkPolicy(NetworkPolicy.OFFLINE);
                        creator.into(image, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get()
                                        .load(photoUrl)
                                        .into(image);
                            }
                        });
                    }
                }

                // The photo fills the square without a tint, and the background becomes fully
                // transparent.
                image.setColorFilter(null);
                image.getBackground().setAlpha(0);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                buttonVisibility = VISIBLE;
            } else {
                subtitle.setText(link.getLink());
                image.setImageResource(R.drawable.ic_call_made_white_24dp);
            }
        } else if (obj instanceof Note) {
            Note note = (Note) obj;

            title.setText(note.getTitle());
            subtitle.setText(R.string.note);

            overflowButton.setVisibility(GONE);

            image.setImageResource(R.drawable.ic_create_white_24dp);
        } else if (obj instanceof Page) {
            Page page = (Page) obj;

            title.setText(page.getTitle());
            subtitle.setText(R.string.page);

            overflowButton.setVisibility(GONE);

            image.setImageResource(R.drawable.ic_assignment_white_24dp);
        } else if (obj instanceof BoardTopic) {
            BoardTopic topic = (BoardTopic) obj;

            title.setText(topic.getTitle());
            // The comment count goes through the plural formatter, so the subtitle uses the
            // grammatical form that matches the number.
            subtitle.setText(commentsFormatter.format(topic.getComments()));

            overflowButton.setVisibility(GONE);

            image.setImageResource(R.drawable.ic_forum_black_transparent_46_24dp);
            padding = contentPadding;
        } else if (obj instanceof WallPost) {
            WallPost topic = (WallPost) obj;

            // A null or empty short text falls back to the generic wall post string, which is also
            // always the subtitle.
            if (topic.getShortText() != null && topic.getShortText().length() > 0)
                title.setText(topic.getShortText());
            else
                title.setText(context.getString(R.string.wall_post));
            subtitle.setText(context.getString(R.string.wall_post));

            overflowButton.setVisibility(GONE);

            image.setImageResource(R.drawable.ic_assignment_white_24dp);
            padding = contentPadding;
        } else if (obj instanceof MoneyTransfer) {
            MoneyTransfer transfer = (MoneyTransfer) obj;
            // Statuses 0, 1 and 2 map to waiting, done and declined. Any other status leaves the
            // subtitle as the previous binding set it.
            switch (transfer.getStatus()) {
                case 0:
                    subtitle.setText(context.getString(R.string.money_transfer_waiting));
                    break;

                case 1:
                    subtitle.setText(context.getString(R.string.money_transfer_done));
                    break;

                case 2:
                    subtitle.setText(context.getString(R.string.money_transfer_declined));
                    break;
            }

            title.setText(transfer.getText());

            overflowButton.setVisibility(GONE);

            image.setImageResource(R.drawable.ic_monetization_on_white_24dp);
            padding = contentPadding;
        }

        // Both sides get the same size, so the image is always square. The cast requires the
        // image's parent in attachment_view_v to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
        layoutParams.width = iconSize;
        layoutParams.height = iconSize;
        image.setLayoutParams(layoutParams);

        actionButton.setVisibility(buttonVisibility);
        textLayout.setVisibility(VISIBLE);
        waveform.setVisibility(GONE);
        image.setPadding(padding, padding, padding, padding);
        image.setOnLongClickListener(null);
    }

    public void setSharingEnabled(boolean sharingEnabled) {
        this.sharingEnabled = sharingEnabled;
    }

    /**
     * Inflates attachment_view_v into this frame and looks up the child views. Every constructor
     * calls it before set() can run, because set() and onClick use these fields.
     */
    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.attachment_view_v, this);

        title = (MyTextView) findViewById(R.id.title);
        subtitle = (MyTextView) findViewById(R.id.subtitle);
        image = (ImageView) findViewById(R.id.image);
        overflowButton = (ImageButton) findViewById(R.id.overflow);
        waveform = (WaveformView) findViewById(R.id.waveform);
        textLayout = findViewById(R.id.text_layout);

        actionButton = (AppCompatButton) findViewById(R.id.button);
        actionButton.setOnClickListener(this);
        CommonUtils.styleButton(actionButton, 2);

        // The row, the action button and the overflow button all report to onClick, which tells
        // them apart only by view id.
        setOnClickListener(this);
        overflowButton.setOnClickListener(this);
    }
}
