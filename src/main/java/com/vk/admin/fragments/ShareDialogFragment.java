/*
 * Bottom sheet that offers ways to share a parcelable attachment: to messages, to the own wall, to
 * a chosen community, or through a caller's listener or the system share chooser. The static show
 * methods pack the options into arguments and show the sheet. onCreateView reads them and builds
 * three parallel lists of titles, icons and action codes, and a tapped row's position picks its
 * action. Reposting to a community goes through a picker activity whose result comes back to
 * onActivityResult, which can reject one excluded community and reopen the picker.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.RepostWallActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.IconListAdapter;
import com.vk.admin.api.AlbumResponseListener;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShareDialogFragment extends BottomSheetDialogFragment {
    private RecyclerView recyclerView;
    /**
     * The object being shared, read from the "obj" argument.
     */
    private Attachment attachment;
    /**
     * Passed to ShareListener.onShare from inside the click listener.
     */
    private ShareDialogFragment self = this;
    /**
     * Set before the sheet is shown and cleared in onDetach.
     */
    private ShareListener listener;
    /**
     * Excluded community, compared against the negated id of the picked group; 0 when no exclusion
     * was given.
     */
    private long exceptGroupId = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the picker opened by openGroupPicker. The chosen community's id is negated to
        // form the owner id passed on, and the exclusion is compared in that same negated form.
        // Picking the excluded community shows an error and opens the picker again; any other
        // choice starts the repost screen and closes the sheet.
        if (requestCode == 3333) {
            if (resultCode == Activity.RESULT_OK) {
                Group g = (Group) data.getParcelableExtra("group");

                if (-g.getId().longValue() == exceptGroupId) {
                    Toast.makeText(App.getInstance(), R.string.cannot_repost_to_this_community_error, Toast.LENGTH_SHORT).show();
                    openGroupPicker();
                } else {
                    RepostWallActivity.start(getActivity(), -g.getId(), attachment);
                    dismiss();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.share_sheet_fragment, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (getArguments() != null) {
            attachment = getArguments().getParcelable("obj");
        }
        // Defaults: repost allowed, not messages-only, no message row, and an exclusion of 0 when
        // the key is missing.
        boolean allowRepost = getArguments().getBoolean("allow_repost", true);
        boolean onlyMessages = getArguments().getBoolean("only_messages", false);
        boolean allowShareToMessages = getArguments().getBoolean("allow_share_to_messages", false);
        exceptGroupId = getArguments().getLong("except");

        // The three lists grow together, so index i of each describes the same row; actions holds
        // the code the click handler switches on.
        ArrayList<String> items = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();
        ArrayList<Integer> actions = new ArrayList<>();

        if (allowShareToMessages) {
            items.add(getString(R.string.message));
            icons.add(R.drawable.ic_email_black_24dp1);
            actions.add(10);
        }

        // Messages-only mode leaves just the optional message row. Otherwise the wall row appears
        // only when App.pollingMode is 0, the community row only when reposts are allowed, and the
        // "more" row always.
        if (!onlyMessages) {
            if (App.pollingMode == 0) {
                items.add(getString(R.string.wall));
                icons.add(R.drawable.ic_create_black_24dp);
                actions.add(20);
            }
            if (allowRepost) {
                items.add(getString(R.string.community));
                icons.add(R.drawable.ic_group_black_24dp);
                actions.add(30);
            }
            items.add(getString(R.string.more));
            icons.add(R.drawable.ic_share_black_24dp);
            actions.add(50);
        }

        IconListAdapter adapter = new IconListAdapter(getActivity(), items, icons);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new IconListAdapter.OnIconClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position maps directly to the action code added at the same index above.
                int action = actions.get(position);
                switch (action) {
                    case 10:
                        ArrayList<Attachment> parcelables = new ArrayList<>();
                        parcelables.add(attachment);
                        // The sender id is the current user's id when App.pollingMode is 0 and the
                        // negated current group id otherwise; the same rule picks the wall owner
                        // below.
                        DialogsListFragment.startDialogsChooser(getActivity(), App.pollingMode == 0
                                ? AccountManager.getCurrentUser().getId()
                                : -AccountManager.getCurrentGroupId(), parcelables, null);
                        break;
                    case 20:
                        RepostWallActivity.start(getActivity(), App.pollingMode == 0 ? AccountManager.getCurrentUser().getId() : -AccountManager.getCurrentGroupId(), attachment);
                        dismiss();
                        break;
                    case 30:
                        // The sheet stays open so the picker result can come back to it.
                        openGroupPicker();
                        break;
                    case 40:
                        RequestParams params = new RequestParams();
                        params.put("user_id", AccountManager.getCurrentUser().getId());
                        params.put("attachment", attachment.getTitle());
                        VkApi.messagesApi().send(params).execute(new AlbumResponseListener() {
                            @Override
                            public void onResult(ApiResponse response) {

                                App.showSnackbar(App.getInstance().getString(R.string.saved), null, null);
                            }

                            @Override
                            public void onApiFailure(ApiError error) {
                                Toast.makeText(App.getInstance(), error.getUrl(), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onResponse(Attachment comment, JSONObject response) {

                            }

                            @Override
                            public void onNetworkFailure(CaptchaDialog dialog) {

                            }
                        });
                        dismiss();
                        break;
                    case 50:
                        // A caller-supplied listener handles the share itself; without one, a link
                        // built from the attachment's title goes to the system chooser.
                        if (listener != null) {
                            listener.onShare(self);
                        } else {
                            shareText("https://vk.com/" + attachment.getTitle());
                        }
                        dismiss();
                        break;
                }
            }
        });

        // Once the sheet is shown, its peek height is set to 305dp and layout is requested above
        // the coordinator so the new height applies.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;

                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                ViewGroup fr = (CoordinatorLayout) bottomSheet.getParent();
                BottomSheetBehavior b = BottomSheetBehavior.from(bottomSheet);
                b.setPeekHeight(CommonUtils.dpToPx(305.0F));
                fr.getParent().requestLayout();
            }
        });
        return v;
    }

    @Override
    public void onDetach() {
        // Dropped on detach, so the sheet no longer refers to the caller.
        listener = null;

        super.onDetach();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Defaults: repost allowed, all rows, message row shown, no excluded community.
     */
    public static ShareDialogFragment showShareSheet(Context context, Parcelable object, ShareListener listener) {
        return showShareSheetWithOptions(context, object, true, false, true, listener);
    }

    public static ShareDialogFragment showShareSheetWithOptions(Context context, Parcelable object, boolean allowRepost, boolean onlyMessages, boolean allowShareToMessages, ShareListener listener) {
        return showShareSheetExcept(context, object, allowRepost, onlyMessages, allowShareToMessages, listener, 0);
    }

    /**
     * Builds the arguments read by onCreateView and shows the sheet with the activity's support
     * fragment manager, so context must be an AppCompatActivity. If showing throws
     * IllegalStateException, the trace is printed and null is returned, so callers must handle a
     * null result.
     */
    public static ShareDialogFragment showShareSheetExcept(Context context, Parcelable object, boolean allowRepost, boolean onlyMessages, boolean allowShareToMessages, ShareListener listener, long exceptGroupId) {
        try {
            ShareDialogFragment fragment = new ShareDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("obj", object);
            bundle.putBoolean("allow_repost", allowRepost);
            bundle.putBoolean("only_messages", onlyMessages);
            bundle.putBoolean("allow_share_to_messages", allowShareToMessages);
            bundle.putLong("except", exceptGroupId);

            fragment.setArguments(bundle);
            fragment.setListener(listener);

            fragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "share_dialog");

            return fragment;
        } catch (IllegalStateException exp) {
            exp.printStackTrace();
            return null;
        }
    }

    public interface ShareListener {
        void onShare(ShareDialogFragment fragment);
    }

    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Sends the given text as plain text through a system chooser titled with the share string.
     */
    public void shareText(String screen_name) {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, screen_name);
        startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
    }

    // opens the community list in choose mode; the result arrives with request code 3333
    private void openGroupPicker() {
        Intent intent = new Intent(getActivity(), WrapperActivity.class);
        intent.putExtra("fragment_id", 29);
        intent.putExtra("choose", true);
        startActivityForResult(intent, 3333);
    }
}
