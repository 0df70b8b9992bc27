/*
 * Lists message templates, showing each template's name and text. A tap on the row goes to the
 * inherited onItemClick. The row's action button goes to TemplateClickListener.onActionButtonClick
 * with the button as the view, so a non-null listener must implement that interface for button
 * taps to work.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.MessageTemplate;

import java.util.ArrayList;

public class TemplateListAdapter extends ItemListAdapter {

    public TemplateListAdapter(Context context, ArrayList<Attachment> list) {
        super(context, list);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TemplateHolder h = (TemplateHolder) holder;

        MessageTemplate t = (MessageTemplate) getItem(position);
        h.titleView.setText(t.getName());
        h.subtitleView.setText(t.getText());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.template_list_item, parent, false);

        return new TemplateHolder(view);
    }

    /**
     * Ids equal positions, so an item's id changes whenever it moves in the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class TemplateHolder extends RecyclerView.ViewHolder {

        TextView titleView, subtitleView;
        ImageButton actionButton;

        public TemplateHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            actionButton = (ImageButton) itemView.findViewById(R.id.button);

            // Field initializers run before the constructor body, so clickListener is already
            // built when it is assigned here.
            itemView.setOnClickListener(clickListener);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getLayoutPosition();
                    Attachment a = getItem(position);

                    // The listener is cast to TemplateClickListener only when it is non-null; a
                    // listener of another type throws on a button tap.
                    if (listener != null)
                        ((TemplateClickListener) listener).onActionButtonClick(actionButton, (MessageTemplate) a, position);
                }
            });
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = getLayoutPosition();
                Attachment o = getItem(pos);

                if (listener != null)
                    listener.onItemClick(o, pos);
            }
        };
    }

    /**
     * Adds the action-button callback to the generic item click, passing the tapped button
     * together with the template and its position.
     */
    public interface TemplateClickListener extends OnItemClickListener {
        void onActionButtonClick(View view, MessageTemplate template, int position);
    }
}
