/*
 * Shows documents, audio messages and section labels in a RecyclerView, and narrows the list by
 * document type, by keywords from a DocFilter or by a search string. Every filter rebuilds items
 * from originalItems, so each call starts from the full set instead of narrowing the previous
 * result, and each one ends with notifyDataSetChanged. Labels bind to a header holder and all
 * other items bind to a document row holder; getItemViewType and onCreateViewHolder make that
 * choice. A row's menu button goes to the listener when one is set, and otherwise opens a popup
 * that downloads or shares the document or adds it to the user's documents.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.attachment.AudioMessage;
import com.vk.admin.attachment.DocumentAttachment;
import com.vk.admin.cache.DocFilter;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.fragments.ShareDialogFragment;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Label;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DocumentDownloader;
import com.vk.admin.views.MyTextView;

import java.util.ArrayList;

public class DocumentListAdapter extends ItemListAdapter {
    /**
     * filterMode 0 keeps every item, -2 keeps documents that match selectionListener's keywords,
     * and any other value keeps documents whose getType equals it; audio messages pass every mode.
     */
    private int filterMode = 0;
    /**
     * Read only when filterMode is -2, so it must be set before that mode is used;
     * filterByKeywords sets both together.
     */
    private DocFilter selectionListener;

    public DocumentListAdapter(Context context, final ArrayList<Attachment> objects) {
        super(context, objects);
        // Holds a new list with the same elements, so the clear and addAll calls in applyFilter
        // never change the objects list passed in.
        items = new ArrayList<>(objects);
    }

    /**
     * In mode 0 this returns the input list itself, labels included; in any other mode it builds a
     * new list without labels, keeping audio messages and the documents the mode allows.
     */
    private ArrayList<Attachment> filterByType(ArrayList<Attachment> objects) {
        if(filterMode == 0) {
            return objects;
        }
        ArrayList<Attachment> filtered = new ArrayList<>();
        for(Attachment item: objects) {
            if(item instanceof AudioMessage) {
                filtered.add(item);
            } else if(item instanceof DocumentAttachment) {
                DocumentAttachment doc = ((DocumentAttachment) item);
                // -2 means filtering by the keywords of the selection listener
                if(filterMode == -2) {
                    ArrayList<String> keywords = selectionListener.getKeywords();
                    if(keywords != null) {
                        // Example: with keywords ["pdf", "rep"], a document titled Report with ext
                        // PDF matches on the first keyword, and the break stops the second keyword
                        // from adding the same document again.
                        for(String word: keywords) {
                            if (doc.getDocTitle().toLowerCase().contains(word.toLowerCase()) || doc.getExt().toLowerCase().contains(word.toLowerCase())) {
                                filtered.add(doc);
                                break;
                            }
                        }
                    }
                } else if(doc.getType() == filterMode) {
                    filtered.add(doc);
                }
            }
        }
        return filtered;
    }

    /**
     * A null or empty search restores the full list filtered only by type; otherwise title and
     * extension are compared in lower case, so a search for "DOC" keeps a document whose ext is
     * "docx".
     */
    public void applyFilter(final String searchString) {
        if (searchString == null || searchString.length() == 0) {
            items.clear();
            items.addAll(filterByType(originalItems));
            notifyDataSetChanged();
            return;
        }

        // With a search string, labels are never kept and filterMode -2 keeps documents that
        // also match the listener's keywords. Audio messages ignore filterMode.
        items.clear();
        for (Attachment item : originalItems) {
            if(item instanceof DocumentAttachment) {
                DocumentAttachment doc = (DocumentAttachment) item;
                if (doc.getDocTitle().toLowerCase().contains(searchString.toLowerCase()) || doc.getExt().toLowerCase().contains(searchString.toLowerCase())) {
                    if(filterMode == 0) {
                        items.add(doc);
                    } else if(filterMode == -2) {
                        // Wraps the single document in a list so filterByType can run its keyword
                        // test; the document is added only if a keyword also matches.
                        ArrayList<Attachment> single = new ArrayList<>();
                        single.add(doc);
                        items.addAll(filterByType(single));
                    } else if(filterMode == doc.getType()) {
                        items.add(doc);
                    }
                }
            } else if(item instanceof AudioMessage) {
                AudioMessage msg = (AudioMessage) item;
                // Audio messages match on their title alone.
                if (msg.getTitle().toLowerCase().contains(searchString.toLowerCase())) {
                    items.add(msg);
                }
            }
        }

        notifyDataSetChanged();
    }

    public void setFilterMode(final int filter) {
        filterMode = filter;
        // Reapplies with an empty search, so any search text is dropped and the full list is
        // filtered by the new mode.
        applyFilter("");
    }

    /**
     * Whenever a listener is set, the menu button casts it to this interface, so any listener
     * given to this adapter must implement it for menu clicks to work.
     */
    public interface MenuActionListener extends OnItemClickListener{
        void onItemMenu(Attachment entity, int position, View view);
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        MyTextView title;
        public HeaderViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.text_view);
        }
    }

    class DocViewHolder extends RecyclerView.ViewHolder {
        MyTextView titleView;
        MyTextView subtitleView;
        MyTextView sizeView;
        ImageView thumb;
        ImageButton menuButton;
        public DocViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.avatar);
            titleView = view.findViewById(R.id.text_view);
            subtitleView = view.findViewById(R.id.text_view2);
            sizeView = view.findViewById(R.id.text_view3);
            titleView.setMaxLines(1);
            view.findViewById(R.id.divider);
            menuButton = view.findViewById(R.id.button);
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setImageResource(R.drawable.ic_more_vert_small);
            thumb.setBackgroundResource(R.drawable.circle);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getLayoutPosition reads the row's position at click time, so the item
                    // fetched is the one the row currently shows after a filter rebuild.
                    int pos = getLayoutPosition();
                    Attachment doc = getItem(pos);
                    if(getOuter().listener != null) {
                        ((MenuActionListener) listener).onItemMenu(doc, pos, view);
                    } else {
                        getOuter().showItemMenu(doc, menuButton, pos);
                    }
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a listener a row tap does nothing; only the menu button has a
                    // fallback.
                    if(getOuter().listener != null) {
                        int pos = getLayoutPosition();
                        Attachment doc = getItem(pos);
                        listener.onItemClick(doc, pos);
                    }
                }
            });
        }

        final DocumentListAdapter getOuter() {
            return DocumentListAdapter.this;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Labels use view type 0 and all other items use 1; onCreateViewHolder must map these same
        // numbers to the header and row layouts.
        Attachment item = items.get(position);
        if (item instanceof Label) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        Attachment item = getItem(pos);
        if(item instanceof DocumentAttachment) {
            DocViewHolder viewHolder = (DocViewHolder) holder;
            final DocumentAttachment doc = (DocumentAttachment) item;
            viewHolder.titleView.setText(doc.getDocTitle());
            // Visibility is set again here because a recycled holder may last have shown an audio
            // message, which hides the subtitle and size views.
            viewHolder.subtitleView.setVisibility(View.VISIBLE);
            // The row layout may lack text_view3; in that case size and date share the subtitle,
            // joined by a comma.
            if(viewHolder.sizeView != null) {
                viewHolder.sizeView.setText(doc.getSizeText());
                viewHolder.subtitleView.setText(CommonUtils.formatTimestamp(doc.getDate(), true));
                viewHolder.sizeView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.subtitleView.setText(doc.getSizeText() + ", " + CommonUtils.formatTimestamp(doc.getDate(), true));
            }

            if(doc.getThumbUrl() != null) {
                // A light grey tint sits behind the circle-cropped thumbnail; the tag groups these
                // loads so Picasso can pause, resume or cancel them together.
                viewHolder.thumb.getBackground().setColorFilter(0xFFEEEEEE, PorterDuff.Mode.SRC_ATOP);
                viewHolder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                RequestCreator requestCreator = Picasso.get().load(doc.getThumbUrl());
                requestCreator.tag("doclst_tag");
                requestCreator.transform(new CircleTransform());
                requestCreator.into(viewHolder.thumb);
            } else {
                // getTypeStyle supplies the tint color at index 0 and the icon resource at index 1
                // for documents without a thumbnail.
                Object[] typeArr = DocumentAttachment.getTypeStyle(doc);
                viewHolder.thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                viewHolder.thumb.getBackground().setColorFilter(((Integer) typeArr[0]).intValue(), PorterDuff.Mode.SRC_ATOP);
                viewHolder.thumb.setImageResource((Integer) typeArr[1]);
                // Cancelling any pending load stops an earlier thumbnail request for this recycled
                // view from replacing the type icon when it finishes.
                Picasso.get().cancelRequest(viewHolder.thumb);
            }
        } else if(item instanceof AudioMessage) {
            DocViewHolder viewHolder = (DocViewHolder) holder;
            final AudioMessage msg = (AudioMessage) item;
            viewHolder.titleView.setText(msg.getTitle());
            viewHolder.subtitleView.setVisibility(View.GONE);
            viewHolder.thumb.setImageResource(R.drawable.ic_folder_black_24dp);
            viewHolder.thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            viewHolder.thumb.getBackground().setColorFilter(ThemeColors.getColorLinks(), PorterDuff.Mode.SRC_ATOP);
            // Same cancel as for documents, so an old thumbnail cannot cover the folder icon.
            Picasso.get().cancelRequest(viewHolder.thumb);
            if(viewHolder.sizeView != null) {
                viewHolder.sizeView.setVisibility(View.GONE);
            }
        } else if (item instanceof Label) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            viewHolder.title.setText(((Label)item).getText());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // create a new view
        if (viewType == 1) {
            // Type 1 uses the shared user and group row layout, which DocViewHolder adapts by
            // showing its menu button.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_group_list_item, parent, false);
            holder = new DocViewHolder(v);
        } else if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
            holder = new HeaderViewHolder(v);
        } else
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " make sure your using types correctly");
        return holder;
    }

    public void filterByKeywords(DocFilter listener) {
        // The listener is stored before applyFilter runs because filterByType reads its keywords
        // in mode -2.
        filterMode = -2;
        selectionListener = listener;
        applyFilter("");
    }


    public void showItemMenu(final Attachment doc, final View view, final int pos) {
        // Only documents get a menu; audio messages and labels return without one.
        if(!(doc instanceof DocumentAttachment)) {
            return;
        }
        PopupMenu menu = new PopupMenu(context, view);
        menu.inflate(R.menu.document_file_popup);
        // Shows add to my docs and hides edit and delete from the document menu resource; other
        // entries keep the resource's own visibility.
        menu.getMenu().findItem(R.id.add_to_my_docs).setVisible(true);
        menu.getMenu().findItem(R.id.edit).setVisible(false);
        menu.getMenu().findItem(R.id.delete).setVisible(false);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A new downloader is created for each click, using the adapter's context.
                final DocumentDownloader downloader = new DocumentDownloader(context);
                if(item.getItemId() == R.id.download) {
                    // Menu actions cast to DocumentAttachment; the menu is only shown for
                    // documents.
                    downloader.download((DocumentAttachment)doc);
                } else if(item.getItemId() == R.id.share) {
                    ShareDialogFragment.showShareSheetWithOptions(context, (DocumentAttachment) doc, false, true, true, null);
                } else if(item.getItemId() == R.id.add_to_my_docs) {
                downloader.fetchDocument((DocumentAttachment) doc, new DocumentDownloader.ResultCallback() {
                    @Override
                    public void onResult(Object obj) {
                      // The same success toast appears whatever obj holds, built with the
                      // application instance instead of the adapter's context.
                      Toast.makeText(App.getInstance(), R.string.docAdded, Toast.LENGTH_SHORT).show();
                    }
                });
            }
                // Returns true for every item, marking the click as handled even for entries that
                // have no branch above.
                return true;
            }
        });
        menu.show();
    }
}
