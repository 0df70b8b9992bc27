/*
 * Shows a bottom-sheet dialog for choosing attachments: a horizontal strip of recent photos run by
 * a PhotoPicker, and two button grids that each open a picker screen for a result. When the dialog
 * is shown, buildOptions fills the grids according to attachMode and ownerId, sizing every cell to
 * a quarter of the sheet's width. Picker results come back through onActivityResult, keyed by
 * request code, are wrapped into lists and passed to the AttachmentsListener, and then the sheet
 * dismisses. Permission results go to the PhotoPicker first; after that, code 353 loads photo
 * buckets and code 352 retries the camera.
 */
package com.vk.admin.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.SearchActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.AccountManager;
import com.vk.admin.cache.AppStorage;
import com.vk.admin.cache.Document;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Audio;
import com.vk.admin.model.LinkAttachment;
import com.vk.admin.model.Place;
import com.vk.admin.model.UserProfile;
import com.vk.admin.model.Video;
import com.vk.admin.attachment.DocumentAttachment;
import com.vk.admin.api.market.album.MarketAlbum;
import com.vk.admin.attachments.Album;
import com.vk.admin.d.t.poll.Poll;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.LinkPickerDialog;
import com.vk.admin.utils.PermissionDialogs;
import com.vk.admin.utils.PhotoPicker;
import com.vk.admin.views.RoundButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AttachmentsFragment2 extends BottomSheetDialogFragment {

    /**
     * Host activity used for intents, views and strings. It is set by init, or from getActivity in
     * onCreateView if init was never called.
     */
    private Activity activity;
    private RecyclerView recyclerView;
    /**
     * Sheet width captured in buildOptions. The add methods give every grid cell a quarter of it,
     * so it is zero until buildOptions runs.
     */
    int containerWidth = 0;
    /**
     * Nullable owner of the target. When it is set and differs from the current user, the second
     * grid gets that owner's photos and videos; a negative value picks the group labels and adds
     * group documents.
     */
    private Long ownerId;
    /**
     * Receives every result and is cleared in onDetach. Every call site checks it for null, so
     * results that arrive without a listener are dropped, but the sheet still dismisses.
     */
    private AttachmentsListener listener;
    /**
     * Created in onCreateView. onActivityResult, the permission callback, onSaveInstanceState and
     * the done button all use it, so they expect onCreateView to have run.
     */
    private PhotoPicker selector;
    /**
     * Read from the "max_attach" argument, defaulting to 0. It is handed to the PhotoPicker and to
     * the gallery and album pickers.
     */
    private int maxSelections = 0;
    private GridLayout gridSecondary;
    private GridLayout gridPrimary;
    /**
     * Camera output target. takePhoto sets it, and request 1124 reads it and sets it back to null.
     */
    private File photoFile;
    /**
     * Last cell of the primary grid. updateDoneButton switches its look between confirm and
     * collapse.
     */
    private RoundButton doneButton;
    /**
     * Chooses which buttons buildOptions adds; the branches handle the values 1, 2 and 3. It is
     * set by setMode and restored from "mode" when the fragment is recreated.
     */
    private int attachMode = 1;

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The PhotoPicker sees every result, including cancelled ones, before the RESULT_OK
            // filter, so it can handle its own request codes.
            selector.onActivityResult(requestCode, resultCode, data);
            // A cancelled result leaves the sheet open, and photoFile stays set until the next
            // camera result.
            if (resultCode != Activity.RESULT_OK) return;

            switch (requestCode) {
                // Place results use onPlaceSelected instead of the attachment list.
                case 1111: //place
                    Place place = data.getParcelableExtra("place");
                    if (listener != null) listener.onPlaceSelected(place);
                    dismiss();
                    break;
                case 1112: //doc
                    DocumentAttachment attachment = data.getParcelableExtra("doc");
                    ArrayList<Attachment> attachments = new ArrayList<>();
                    attachments.add(attachment);
                    if (listener != null) listener.onAttachmentsSelected(attachments);
                    dismiss();
                    break;
                case 1113: //video
                    Video video = data.getParcelableExtra("video");
                    ArrayList<Attachment> videos = new ArrayList<>();
                    videos.add(video);
                    if (listener != null) listener.onAttachmentsSelected(videos);
                    dismiss();
                    break;
                case 3521: //music
                    Audio audio = data.getParcelableExtra("audio");
                    ArrayList<Attachment> audios = new ArrayList<>();
                    audios.add(audio);
                    if (listener != null) listener.onAttachmentsSelected(audios);
                    dismiss();
                    break;
                case 3522: //poll
                    Poll poll = data.getParcelableExtra("poll");
                    ArrayList<Attachment> polls = new ArrayList<>();
                    polls.add(poll);
                    if (listener != null) listener.onAttachmentsSelected(polls);
                    // Only the poll branch hides the keyboard before dismissing.
                    CommonUtils.hideKeyboardForActivity(activity);
                    dismiss();
                    break;
                case 3241:
                    // Users become mention text rather than attachments. For example, user 5 named
                    // Ann becomes " *id5 (Ann)", and the entries are joined with
                    // CommonUtils.joinWithComma and sent through onTextSelected.
                    ArrayList<UserProfile> users = data.getParcelableArrayListExtra("users");
                    ArrayList<String> usersNames = new ArrayList<>();
                    for (UserProfile user : users) {
                        usersNames.add(" *id" + String.valueOf(user.getId()) + " (" + user.getName() + ")");
                    }
                    if (listener != null)
                        listener.onTextSelected(CommonUtils.joinWithComma(usersNames));
                    dismiss();
                    break;
                case 1124:
                    // The camera wrote into photoFile through EXTRA_OUTPUT, so the intent data is
                    // not read here. The file is wrapped in a Document.
                    if (photoFile != null) {
                        Document doc = new Document();
                        doc.file = photoFile;
                        if (listener != null) {
                            ArrayList<Attachment> list = new ArrayList<>();
                            list.add(doc);
                            listener.onAttachmentsSelected(list);
                        }
                    }
                    // Cleared whether or not a listener received the photo, so a later 1124 result
                    // with no new capture sends nothing.
                    photoFile = null;
                    dismiss();
                    break;
                case 333: //goods
                    // Both the goods buttons use this code. The items list is optional, and an
                    // album, if present, is appended after the items; for example, two items plus
                    // an album gives three entries. The listener is called only when the result is
                    // non-empty.
                    ArrayList<Parcelable> items = null;
                    if (data.hasExtra("items")) {
                        items = data.getParcelableArrayListExtra("items");
                    }
                    MarketAlbum album = data.getParcelableExtra("album");
                    ArrayList aitems = new ArrayList<>();
                    if (items != null) {
                        aitems.addAll(items);
                    }
                    if (album != null) aitems.add(album);
                    if (aitems.size() > 0) {
                        if (listener != null)
                            listener.onAttachmentsSelected(aitems);
                    }
                    dismiss();
                    break;
                case 742: //gallery
                    // Local files from the gallery screen. Each file becomes a Document whose
                    // docId comes from File.hashCode, which depends on the path.
                    ArrayList<File> files = (ArrayList<File>) data.getSerializableExtra("files");
                    if (files != null && files.size() > 0) {
                        ArrayList<Attachment> items2 = new ArrayList<>();
                        for (File file : files) {
                            Document document = new Document();
                            document.docId = file.hashCode();
                            document.file = file;
                            items2.add(document);
                        }
                        if (listener != null) listener.onAttachmentsSelected(items2);
                    }
                    dismiss();
                    break;
                case 743: //vk photos
                    // The album, if any, goes first, then each selected photo, cast to Attachment.
                    // The listener is called only when at least one was returned.
                    Album selectedAlbum = data.getParcelableExtra("album");
                    ArrayList<Attachment> res = new ArrayList<>();
                    if (selectedAlbum != null) {
                        res.add(selectedAlbum);
                    }
                    ArrayList<Parcelable> selectedPhotos = data.getParcelableArrayListExtra("photos");
                    if (selectedPhotos != null && selectedPhotos.size() > 0) {
                        for (Parcelable parcelable : selectedPhotos) {
                            res.add((Attachment) parcelable);
                        }
                    }

                    if (res.size() > 0) {
                        if (listener != null) listener.onAttachmentsSelected(res);
                    }
                    dismiss();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity fallback, maxSelections and the restored mode are all set before the
        // PhotoPicker is built and before buildOptions later reads them.
        AdminLog.logError("Attachments fragment create");
        if (getActivity() != null && activity == null) {
            activity = getActivity();
        }

        if (getArguments() != null) {
            maxSelections = getArguments().getInt("max_attach", 0);
        }

        if (savedInstanceState != null) {
            // On recreation the saved mode replaces the default, because a value given through
            // setMode lives only on the old instance.
            attachMode = savedInstanceState.getInt("mode", 1);
        }
        View view = inflater.inflate(R.layout.fragment_attach_list_dialog, container, false);

        gridSecondary = view.findViewById(R.id.grid2);
        gridPrimary = view.findViewById(R.id.grid1);
        this.recyclerView = view.findViewById(R.id.list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        selector = new PhotoPicker(activity, this,
                recyclerView, maxSelections, new PhotoPicker.SelectionListener() {
            @Override
            public void setLoading(boolean loading) {

            }

            @Override
            public void onClose() {

            }

            @Override
            public void onDataReady() {

            }

            @Override
            public void onSelectionChanged() {
                updateDoneButton();
            }
        });
        // The strip uses a fixed-size grid item layout for its photos.
        selector.setGridItemLayout(R.layout.photo_grid_item_fixed2);
        // Restores the selection from saved state before the grids exist; updateDoneButton later
        // reads it through onSelectionChanged.
        selector.restoreState(savedInstanceState);

        // The grids are built when the dialog is shown, using the measured width of the
        // bottom-sheet container, not in onCreateView.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
                // On the very first show the preference is false, so the peek height is 1000 dp
                // and the sheet opens fully; from then on it is 305 dp.
                boolean attachmentsPickerFull = prefs.getBoolean("attachments_picker_full_showed", false);
                View container1 = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                // If the design bottom-sheet container cannot be found, no buttons are built and
                // the preference is not written.
                if(container1 != null){
                    CoordinatorLayout coo = (CoordinatorLayout) container1.getParent();
                    BottomSheetBehavior<FrameLayout> bbehavior = BottomSheetBehavior
                            .from((FrameLayout) container1);
                    bbehavior.setPeekHeight(CommonUtils.dpToPx(attachmentsPickerFull ? 305.0F : 1000.0F));
                    ViewParent parent = coo.getParent();
                    parent.requestLayout();
                    // Loads photo buckets now if storage permission is granted; otherwise it
                    // requests permission, and the 353 result triggers the load.
                    checkStoragePermission();
                    buildOptions(container1.getWidth());

                    prefs.edit().putBoolean("attachments_picker_full_showed", true).apply();
                }
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        // Stops results that arrive after detaching from reaching the previous host.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The PhotoPicker gets first look at every permission result, before the codes this
        // fragment handles itself.
        selector.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 353:
                // Code 353 comes from checkStoragePermission; on a grant, the photo strip loads
                // its buckets.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AdminLog.logInfo("Granted");
                    selector.loadBuckets();
                }
                break;
            case 352:
                // Code 352 comes from takePhoto; on a grant, the capture is retried.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the selection and the mode; onCreateView reads both back. ownerId and the listener
        // are not saved here.
        selector.saveState(outState);
        outState.putInt("mode", attachMode);

        super.onSaveInstanceState(outState);
    }

    private void updateDoneButton() {
        // With a selection, the last cell becomes a labelled confirm button; with none, it shows
        // only a down arrow and the click just collapses the sheet.
        if (selector.getSelectedItems().size() > 0) {
            doneButton.setIconWithTint(R.drawable.ic_action_bar_done_white_24dp, -14575885);
            doneButton.setText(activity.getString(R.string.select));
        } else {
            doneButton.setIconWithTint(R.drawable.ic_keyboard_arrow_down_white_24dp, -5526601);
            doneButton.setText("");
        }
    }

    /**
     * Cells are placed in the order they are added, so the order here fixes the layout. Dividers
     * fill empty cells, giving modes 1, 2 and 3 eight primary cells each: camera, gallery, albums,
     * video and audio, then location or a divider, then document or a divider, then done.
     */
    private void buildOptions(int fullWidth) {
        int secondaryIconsColor = ContextCompat.getColor(activity, R.color.colorPrimary);
        this.containerWidth = fullWidth;
        // Unlike the other buttons, the camera button passes tint 0 and then calls resetStyle.
        RoundButton button = addPrimaryButton(R.string.take_photo, R.drawable.ic_camera_colored_n, 0);
        button.resetStyle();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });
        button = addPrimaryButton(R.string.gallery, R.drawable.ic_photo_white_24dp, secondaryIconsColor);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WrapperActivity.class);
                intent.putExtra("fragment_id", 36);
                intent.putExtra("max_selections", maxSelections);
                startActivityForResult(intent, 742);
            }
        });
        button = addPrimaryButton(R.string.vk_photos, R.drawable.ic_photo_library_white_24dp, secondaryIconsColor);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WrapperActivity.class);
                intent.putExtra("fragment_id", 58);
                intent.putExtra("max_selections", maxSelections);
                // In modes 1 and 3 the album picker is told not to allow whole-album picks; in
                // mode 2 the extra is left out.
                if (attachMode == 3 || attachMode == 1)
                    intent.putExtra("album_pick_allowed", false);
                startActivityForResult(intent, 743);
            }
        });
        button = addPrimaryButton(R.string.attach_video, R.drawable.ic_movie_white, secondaryIconsColor);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WrapperActivity.class);
                intent.putExtra("fragment_id", 37);
                // The main-grid video picker always lists the current user's videos; the owner's
                // videos come from the second grid.
                intent.putExtra("owner_id", AccountManager.getCurrentUser().getId());
                intent.putExtra("choose", true);
                intent.putExtra("only_accessable", true);
                startActivityForResult(intent, 1113);
            }
        });

        button = addPrimaryButton(R.string.audio, R.drawable.ic_music_note_white_24dp, secondaryIconsColor);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Audio opens the search screen on page 7 in choose mode, with search expanded,
                // and returns under 3521.
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("page", 7);
                intent.putExtra("choose", true);
                intent.putExtra("auto_expand_search", true);
                intent.putExtra("local_mode_num", 7);
                startActivityForResult(intent, 3521);
            }
        });

        // Location is offered only in modes 2 and 3, and its result comes back through
        // onPlaceSelected.
        if (attachMode == 2 || attachMode == 3) {
            button = addPrimaryButton(R.string.location, R.drawable.ic_place_white_24dp, secondaryIconsColor);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, WrapperActivity.class);
                    intent.putExtra("fragment_id", 102);
                    startActivityForResult(intent, 1111);
                }
            });
        }

        // Mode 3 gets a divider instead of the document button, which keeps the primary grid at
        // eight cells.
        if (attachMode != 3) {
            button = addPrimaryButton(R.string.document, R.drawable.ic_insert_drive_file_white, secondaryIconsColor);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, WrapperActivity.class);
                    intent.putExtra("fragment_id", 30);
                    intent.putExtra("owner_id", AccountManager.getCurrentUser().getId());
                    intent.putExtra("choose", true);
                    startActivityForResult(intent, 1112);
                }
            });
        } else {
            addDivider();
        }
        // In mode 2 the poll button goes into the secondary grid, so mode 1 fills that primary
        // slot with a divider. Mode 3 adds nothing here; its location button already filled a
        // slot.
        if (attachMode == 2) {
            button = addSecondaryButton(R.string.poll, R.drawable.ic_thumbs_up_down_white_24dp, secondaryIconsColor);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, WrapperActivity.class);
                    intent.putExtra("fragment_id", 116);
                    // Passes ownerId as given, which may be null.
                    intent.putExtra("owner_id", ownerId);
                    startActivityForResult(intent, 3522);
                }
            });
        } else if (attachMode == 1) {
            addDivider();
        }
        // Text id 0 is skipped by addPrimaryButton, so this cell starts as an unlabelled arrow
        // until the selection changes.
        doneButton = addPrimaryButton(0, R.drawable.ic_keyboard_arrow_down_white_24dp, -5526601);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selector.getSelectedItems().size() > 0) {
                    ArrayList<Attachment> res = new ArrayList<>();
                    // Each selected Document gets its file built from its url before it is handed
                    // over, as the camera and gallery results do.
                    for (Document document : selector.getSelectedItems()) {
                        document.file = new File(document.url);
                        res.add(document);
                    }
                    if (listener != null) {
                        listener.onAttachmentsSelected(res);
                    }
                }
                dismiss();
            }
        });

        //second grid
        if (ownerId != null && !ownerId.equals(AccountManager.getCurrentUser().getId())) {
            // Owner-specific buttons reuse request codes 743 and 1113, so their results follow the
            // same paths as the main-grid pickers.
            button = addSecondaryButton(ownerId < 0 ? R.string.group_photos : R.string.user_photos, R.drawable.ic_photo_library_white_24dp,
                    secondaryIconsColor);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, WrapperActivity.class);
                    intent.putExtra("fragment_id", 58);
                    intent.putExtra("owner_id", ownerId);
                    if (attachMode == 3 || attachMode == 1)
                        intent.putExtra("album_pick_allowed", false);
                    intent.putExtra("max_selections", maxSelections);
                    startActivityForResult(intent, 743);
                }
            });

            button = addSecondaryButton(ownerId < 0 ? R.string.group_videos : R.string.user_videos, R.drawable.ic_movie_white, secondaryIconsColor);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, WrapperActivity.class);
                    intent.putExtra("fragment_id", 37);
                    intent.putExtra("owner_id", ownerId);
                    intent.putExtra("choose", true);
                    intent.putExtra("only_accessable", true);
                    startActivityForResult(intent, 1113);
                }
            });

            // Group documents are offered only for a negative ownerId.
            if (ownerId < 0) {
                button = addSecondaryButton(R.string.group_docs, R.drawable.ic_insert_drive_file_white, secondaryIconsColor);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, WrapperActivity.class);
                        intent.putExtra("fragment_id", 30);
                        intent.putExtra("owner_id", ownerId);
                        intent.putExtra("choose", true);
                        startActivityForResult(intent, 1112);
                    }
                });
            }
        }

        // Mode 2 gets link, goods, my goods and user mention; mode 3 gets only the two goods
        // buttons; mode 1 gets none of them.
        if (attachMode == 2 || attachMode == 3) {
            if (attachMode == 2) {
                button = addSecondaryButton(R.string.link, R.drawable.ic_link_white_24dp, secondaryIconsColor);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A link is chosen in a dialog and delivered straight away, without going
                        // through onActivityResult.
                        new LinkPickerDialog(activity, new LinkPickerDialog.LinkPickerCallback() {
                            @Override
                            public void onLinkSelected(LinkAttachment link) {
                                if (listener != null) {
                                    ArrayList<Attachment> res = new ArrayList<>();
                                    res.add(link);
                                    listener.onAttachmentsSelected(res);
                                }
                                dismiss();
                            }
                        }).show();
                    }
                });
            }

            button = addSecondaryButton(R.string.goods, R.drawable.ic_shopping_cart_white_24dp, secondaryIconsColor);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), WrapperActivity.class);
                    intent.putExtra("fragment_id", 11);
                    intent.putExtra("pick_item", true);
                    intent.putExtra("opponent_id", ownerId);
                    // Also passes the request code as an extra, matching the code it is started
                    // with.
                    intent.putExtra("request_code", 333);
                    startActivityForResult(intent, 333);
                }
            });
            button = addSecondaryButton(R.string.my_goods, R.drawable.ic_shopping_cart_white_24dp, secondaryIconsColor);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, WrapperActivity.class);
                    intent.putExtra("fragment_id", 48);
                    // Lists the current user's goods in choose mode and passes ownerId as the
                    // opponent; the result comes back under the same 333 code as the other goods
                    // button.
                    intent.putExtra("id", AccountManager.getCurrentUser().getId());
                    intent.putExtra("choose", true);
                    intent.putExtra("opponent_id", ownerId);
                    startActivityForResult(intent, 333);
                }
            });

            if (attachMode == 2) {
                // Opens a user list in choose mode; the chosen users come back under 3241 and
                // become mention text.
                button = addSecondaryButton(R.string.user_first_name, R.drawable.ic_person_white_24dp, secondaryIconsColor);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, WrapperActivity.class);
                        intent.putExtra("fragment_id", 23);
                        intent.putExtra("choose", true);
                        startActivityForResult(intent, 3241);
                    }
                });
            }
        }
    }

    /**
     * Only the selection limit goes into the arguments. Mode, owner id and listener have to be set
     * through setMode, setOwnerId and init or setListener before the dialog is shown, because
     * buildOptions reads them then.
     */
    public static AttachmentsFragment2 newInstance(int maxSelections) {
        AttachmentsFragment2 res = new AttachmentsFragment2();
        Bundle args = new Bundle();
        args.putInt("max_attach", maxSelections);
        res.setArguments(args);
        return res;
    }

    public void setMode(int mode) {
        this.attachMode = mode;
    }

    private void takePhoto() {
        // Without storage permission, it asks under code 352 and returns;
        // onRequestPermissionsResult calls this method again after a grant.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionDialogs.requestPermissions(activity, 352, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The name follows the pattern JPEG_yyyyMMdd_HHmmss.jpg in the app folder, so two
            // captures in the same second would share one name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + ".jpg";
            File storageDir = new File(AppStorage.getAppFolder());
            photoFile = new File(storageDir, imageFileName);
            // The FileProvider authority is the package name plus ".provider", so it has to match
            // the provider declared for the app.
            Uri photoURI = FileProvider.getUriForFile(getContext(),
                    getContext().getApplicationContext().getPackageName() + ".provider", photoFile);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // The camera writes into photoURI, and the 1124 branch reads photoFile rather than the
            // returned intent.
            startActivityForResult(takePictureIntent, 1124);
        } else {
            Toast.makeText(activity, R.string.mediaNotMounted, Toast.LENGTH_SHORT).show();
        }
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * onPlaceSelected serves the location picker, onTextSelected the user mentions, and
     * onAttachmentsSelected every other picker and the done button.
     */
    public interface AttachmentsListener {
        void onPlaceSelected(Place place);

        void onTextSelected(String what);

        void onAttachmentsSelected(ArrayList<Attachment> attachments);
    }

    /**
     * Sets the host and the listener together; calling it before the view is created lets
     * onCreateView keep this activity instead of getActivity.
     */
    public void init(Activity activity, AttachmentsListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Fills one primary cell with an empty view 1 pixel high, keeping the later buttons in place.
     */
    View addDivider() {
        View res = new View(activity);
        gridPrimary.addView(res);
        GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) res.getLayoutParams();
        // Integer quarter of the width minus horizontal margins; for example, 1080 with 8-pixel
        // margins gives 270 - 16 = 254.
        layoutParams.width = containerWidth / 4 - layoutParams.rightMargin - layoutParams.leftMargin;
        layoutParams.height = 1;
        return res;
    }

    /**
     * Secondary cells always take a label, unlike primary cells, and use the same quarter-width
     * sizing.
     */
    RoundButton addSecondaryButton(int textId, int icon, int iconColor) {
        RoundButton res = new RoundButton(activity);
        res.setText(activity.getString(textId));
        res.setIconWithTint(icon, iconColor);
        gridSecondary.addView(res);
        GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) res.getLayoutParams();
        layoutParams.width = containerWidth / 4 - layoutParams.rightMargin - layoutParams.leftMargin;
        return res;
    }

    RoundButton addPrimaryButton(int textId, int icon, int iconColor) {
        RoundButton res = new RoundButton(activity);
        // Ids of 0 or less leave the button without text, as the done button does.
        if (textId > 0) res.setText(activity.getString(textId));
        res.setIconWithTint(icon, iconColor);
        gridPrimary.addView(res);
        GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) res.getLayoutParams();
        layoutParams.width = containerWidth / 4 - layoutParams.rightMargin - layoutParams.leftMargin;
        return res;
    }

    public void setListener(AttachmentsListener listener) {
        this.listener = listener;
    }

    private void checkStoragePermission() {
        // Requests under 353 only while the fragment is added; the result then loads buckets
        // through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (isAdded())
                PermissionDialogs.requestFragmentPermissions(this, 353, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        // With permission already granted, the photo strip loads at once.
        if (selector != null) selector.loadBuckets();
    }
}
