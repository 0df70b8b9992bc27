/*
 * Builds a read-only screen for a group passed in the arguments under "group". It sets the toolbar
 * title to the group name, then adds one block for each non-empty section to a vertical layout, in
 * this order: status, description, place, contacts, links. Place, contact and link rows get click
 * handlers that open other apps through ACTION_VIEW, ACTION_DIAL or ACTION_SENDTO intents.
 * addContactItem draws a single contact row; each contact leads to one or two calls to it,
 * depending on its type. Any exception while the screen is built finishes the host activity.
 */
package com.vk.admin.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.api.TextFormatter;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.ContactInfo;
import com.vk.admin.model.LinkAttachment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.CircleTransform;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.InselLayoutBlock;
import com.vk.admin.views.InselTextBlock;

public class GroupInfoFragment extends BaseFragment {

    /**
     * Closing is never blocked, since nothing here starts work that would need cancelling.
     */
    @Override
    public boolean onCloseRequested() {
        return true;
    }

    /**
     * Left empty: the screen is filled synchronously from the arguments and has no loading state.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_linear_layout, container, false);
        layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));
        CommonUtils.applyToolbarStyleToView(layout, this);
        ((BaseActivity) getActivity()).setToolbar((Toolbar) layout.findViewById(R.id.toolbar));
        // Fills the inherited toolbar field, which receives the group name as its title further
        // down.
        toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.layout);
        // Without arguments, only the styled toolbar is shown and no content blocks are added.
        if(getArguments() != null){
            try {

                // Failures while unparcelling, or in any block below, reach the catch at the end,
                // which closes the activity.
                Group group = getArguments().getParcelable("group");

                if(group != null){
                    toolbar.setTitle(group.getName());
                    // A null or empty status gets no block at all; the description follows the
                    // same rule.
                    if(group.getStatus() != null && group.getStatus().length() > 0){
                        InselTextBlock textBlock = new InselTextBlock(getActivity(), getString(R.string.status), group.getStatus());
                        linearLayout.addView(textBlock);
                    }
                    if(group.getDescription() != null && group.getDescription().length() > 0){
                        InselTextBlock textBlock = new InselTextBlock(getActivity(), getString(R.string.description), TextFormatter.format(group.getDescription()));
                        linearLayout.addView(textBlock);
                        textBlock.enableLinkMovement();
                    }
                    // City and country take priority over coordinates. For example, city "X" and
                    // country "Y" give "X, Y". Coordinates are used only when both are null,
                    // giving latitude and longitude joined by one space.
                    if(group.getCountry() != null || group.getCity() != null || group.getPlace() != null){
                        String place = "";

                        if(group.getCountry() != null || group.getCity() != null) {
                            if (group.getCity() != null) {
                                place += group.getCity().getTitle() + ", ";
                            }
                            if (group.getCountry() != null) {
                                place += group.getCountry().getTitle();
                            }
                        } else if(group.getPlace() != null) {
                            place += group.getPlace().getLatitude() + " " + group.getPlace().getLongitude();
                        }
                        // A final copy is needed because the anonymous listener can only capture
                        // effectively final locals, and place is reassigned above.
                        final String finalPlace = place;

                        final InselTextBlock textBlock = new InselTextBlock(getActivity(), getString(R.string.place), place);
                        textBlock.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // A tap searches a maps site for the same text that the block
                                    // shows. If no app handles the VIEW intent, the exception is
                                    // only logged.
                                    String loc = "https://www.google.com/maps/search/?api=1&query=" + finalPlace;

                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(loc));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        linearLayout.addView(textBlock);
                    }
                    // The block is added once the list has at least one item. Items that are not
                    // ContactInfo are skipped, but the block is still added.
                    if(group.getContacts() != null){
                        if(group.getContacts().getItems().size() > 0){
                            final InselLayoutBlock block = new InselLayoutBlock(getActivity());
                            block.setTitle(getString(R.string.contacts));
                            for(int i=0; i<group.getContacts().getItems().size(); i++){
                                Attachment att = (Attachment) group.getContacts().getItems().get(i);
                                if(att instanceof ContactInfo){
                                    final ContactInfo contact = (ContactInfo) att;
                                    // Type 4 carries both a phone number and an e-mail
                                    if (contact.getType() == 4) {
                                        addContactItem(block, contact, 2, inflater);
                                        addContactItem(block, contact, 3, inflater);
                                    } else {
                                        // Type 0 tells addContactItem to use the contact's own
                                        // type. For type 4, the explicit types 2 and 3 make one
                                        // contact produce a phone row and an e-mail row.
                                        addContactItem(block, contact, 0, inflater);
                                    }
                                }
                            }
                            linearLayout.addView(block);
                        }
                    }
                    // Each item is cast to LinkAttachment. An item of another class throws
                    // ClassCastException, which is handled by the catch that finishes the
                    // activity.
                    if(group.getLinks() != null){
                        if(group.getLinks().getItems().size() > 0){
                            InselLayoutBlock block = new InselLayoutBlock(getActivity());
                            block.setTitle(getString(R.string.links));
                                for(int i=0; i<group.getLinks().getItems().size(); i++){
                                    final LinkAttachment link = (LinkAttachment) group.getLinks().getItems().get(i);
                                    View view = inflater.inflate(R.layout.some_item_list_view, null);
                                    TextView text = (TextView) view.findViewById(R.id.text);
                                    TextView subText = (TextView) view.findViewById(R.id.subtext);
                                    ImageView photo = (ImageView) view.findViewById(R.id.image_view);
                                    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    text.setText(link.getTitle());
                                    // The subtext keeps the layout's default visibility unless a
                                    // non-empty description is set.
                                    if(link.getDescription() != null && link.getDescription().length() > 0) {
                                        subText.setText(link.getDescription());
                                        subText.setVisibility(View.VISIBLE);
                                    }
                                    // Picasso loads the image asynchronously and crops it to a
                                    // circle. Without a large photo URL the image view keeps its
                                    // default content.
                                    if(link.getPhotoLarge() != null && link.getPhotoLarge().length() > 0){
                                        RequestCreator creator = Picasso.get().load(link.getPhotoLarge());
                                        creator.transform(new CircleTransform());
                                        creator.into(photo);
                                    }
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                // If no app can open the link, a short toast is
                                                // shown through the application context, in addition
                                                // to the log entry.
                                                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(link.getLink())));
                                            } catch (ActivityNotFoundException e) {
                                                e.printStackTrace();
                                                Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    block.addView(view);
                                }
                            linearLayout.addView(block);
                        }
                    }

                }

            } catch (Exception ex){
                ex.printStackTrace();
                // Leaves the whole screen instead of showing only the blocks built before the
                // failure.
                getActivity().finish();
            }
        }
        return layout;
    }

    /**
     * Resolves the row kind first: type 0 means contact.getType(), and any other value is used as
     * given. Example: a type-4 contact passed with type 2 resolves to t = 2, a phone row. Case 1
     * is a member row, 2 a phone row and 3 an e-mail row. Any other resolved value leaves the row
     * without text or a click handler, and it is still added to the block.
     */
    private void addContactItem(final InselLayoutBlock block, final ContactInfo contact, final int type, final LayoutInflater inflater){
        View view = inflater.inflate(R.layout.some_item_list_view, null);
        TextView text = (TextView) view.findViewById(R.id.text);
        TextView subText = (TextView) view.findViewById(R.id.subtext);
        ImageView photo = (ImageView) view.findViewById(R.id.image_view);
        final int t = type == 0 ? contact.getType() : type;
        switch (t){
            case 1: {
                text.setText(contact.getTitle());
                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // For member rows, the photo URL comes from getExtraInfo.
                RequestCreator creator = Picasso.get().load(contact.getExtraInfo());
                creator.transform(new CircleTransform());
                creator.into(photo);
                if(contact.getDescription() != null && contact.getDescription().length() > 0){
                    subText.setText(contact.getDescription());
                    subText.setVisibility(View.VISIBLE);
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the member's profile page, built from the numeric user id.
                        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://vk.com/id" + contact.getUserId())));
                    }
                });
                break;
            }
            case 2: {
                photo.setImageResource(R.drawable.ic_local_phone_black_24dp);
                photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                text.setText(contact.getPhone());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // ACTION_DIAL only opens the dialer with the number filled in and does
                            // not place a call.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", contact.getPhone(), null));
                            startActivity(callIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            }
            case 3: {
                photo.setImageResource(R.drawable.ic_email_black_24dp1);
                photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                text.setText(contact.getEmail());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contact.getEmail(), null));
                        // The chooser lets the user pick the mail app. Uri.fromParts builds the
                        // mailto URI from the raw address.
                        startActivity(Intent.createChooser(intent, "Email"));
                    }
                });
                break;
            }
        }
        // The row is appended in every case, including types that match no case.
        block.addView(view);
    }

}
