/*
 * Shows a dialog for banning someone from a community and sends the ban to the VK API when OK is
 * pressed. The target is either a known profile or group, given by id, or a profile link typed
 * into the dialog. showDialogFor inflates the layout, prefills it from any existing Ban on the
 * attachment, and ties each widget to a field (reason, blockTime, comment, commentVisible). ban()
 * reads those fields when OK is pressed, so they are the state shared between the dialog and the
 * request. On success the optional BanListener is told, and some API error codes become toasts.
 */
package com.vk.admin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Ban;
import com.vk.admin.model.UserProfile;
import com.vk.admin.data.model.group.Group;

public class BanUserDialog {

    /**
     * Called after the server accepts the ban, on either request path; never called on an API or
     * network failure.
     */
    public interface BanListener {
        void onBanned();
    }

    Activity activity;

    /**
     * Spinner position of the ban reason, 0 to 4; prefilled from an existing ban and sent without
     * change.
     */
    int reason = 0;
    /**
     * Spinner position of the ban length, 0 to 5, which ban() turns into an end date; it is not
     * prefilled from an existing ban, so it keeps the last value chosen on this instance.
     */
    int blockTime = 0;
    /**
     * Mirrors the comment box through its TextWatcher; an existing ban's comment replaces it when
     * the dialog opens.
     */
    String comment = "";
    boolean commentVisible = false;
    long userId = 0;
    long groupId = 0;
    private BanListener listener;
    /**
     * Attachment passed to showDialogFor; it is null after showDialog, and then only the success
     * toast text differs.
     */
    private Attachment user;
    /**
     * Assigned in showDialogFor and read by ban() in link mode, so showDialogFor must run before
     * ban().
     */
    private EditText linkEdit;
    private boolean linkMode = false;
    /**
     * Existing ban of the shown profile or group; the id request's onStart edits it in place.
     */
    private Ban banInfo;

    /**
     * Ban by id; the Long arguments are unboxed into primitive fields, so passing null throws
     * NullPointerException.
     */
    public BanUserDialog(Activity activity, Long userId, Long groupId) {
        this.activity = activity;
        this.userId = userId;
        this.groupId = groupId;
    }

    /**
     * With linkMode true the dialog shows a link field and the target comes from that field;
     * userId stays 0.
     */
    public BanUserDialog(Activity activity, boolean linkMode, Long groupId) {
        this.activity = activity;
        this.linkMode = linkMode;
        this.groupId = groupId;
    }

    private void ban() {
        String userLink = null;
        // An empty link field leaves userLink null, so id is also null when the request is built.
        if (linkMode && linkEdit.getText() != null && linkEdit.getText().length() > 0) {
            userLink = linkEdit.getText().toString();
        }
        // Passes positions 0 to 4 through unchanged; any other stored value is sent as 0.
        int reason = 0;
        if (this.reason == 0) {
            reason = 0;
        } else if (this.reason == 1) {
            reason = 1;
        } else if (this.reason == 2) {
            reason = 2;
        } else if (this.reason == 3) {
            reason = 3;
        } else if (this.reason == 4) {
            reason = 4;
        }

        long now = System.currentTimeMillis();
        // block time 0 leaves the end date at 0
        long millis = 0L;
        // Each later position adds a longer span in milliseconds: 1 hour, 1 day, 7 days, about
        // 30.4 days and about 365.2 days. For example, blockTime 2 with now = 1,000,000,000,000
        // gives 1,000,086,400,000 ms, which is sent as end_date 1,000,086,400 seconds.
        if (blockTime == 1) {
            millis = now + 3600000L;
        } else if (blockTime == 2) {
            millis = now + 86400000L;
        } else if (blockTime == 3) {
            millis = now + 604800000L;
        } else if (blockTime == 4) {
            millis = now + 2629743000L;
        } else if (blockTime == 5) {
            millis = now + 31556926000L;
        }
        // millis is reassigned above, so an inner class cannot capture it; this final copy in
        // seconds is what onStart writes into banInfo.
        final long endDate = millis / 1000;
        try {
            if (linkMode) {
                String id = userLink;
                // strip a profile link down to the part after the domain
                if (id != null && id.length() > 0) {
                    id = id.toLowerCase().replace("https", "http");
                    id = id.replace("http://", "");
                    id = id.replace("vkontakte.ru/", "");
                    id = id.replace("vk.com/", "");
                }

                RequestParams rp = new RequestParams();
                rp.put("group_id", groupId);
                // Link mode sends the target as text under "user" instead of a numeric user_id.
                rp.put("user", id);
                rp.put("end_date", millis / 1000);
                rp.put("reason", reason);
                // Unlike the id path, comment and comment_visible are always added here, even when
                // comment is null or the flag is false.
                rp.put("comment", comment);
                rp.put("comment_visible", commentVisible);

                VkApi.executeApi().getAndBanUser(rp).execute(new ApiCallback2() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(ApiResponse response) {
                        Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.user_ban_complete), Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onBanned();
                        }
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog captchaDialog) {

                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        // Code 15 shows the cannot-block-admin message and code 100 a generic
                        // error message; other codes and network failures show nothing.
                        if (error.getCode() == 15) {
                            Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.cannot_block_admin), Toast.LENGTH_SHORT).show();
                        } else if (error.getCode() == 100) {
                            Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            } else {
                RequestParams rp = new RequestParams();
                rp.put("group_id", groupId);
                rp.put("user_id", userId);
                rp.put("end_date", millis / 1000);
                rp.put("reason", reason);
                // The comment is left out when null, and comment_visible is sent only when true.
                if (comment != null) {
                    rp.put("comment", comment);
                }
                if (commentVisible) {
                    rp.put("comment_visible", commentVisible);
                }
                // A ban by id goes out as groups.banUser, a ban by link as execute.getAndBanUser;
                // which one is used depends only on linkMode.
                VkApi.groupsApi().banUser(rp).execute(new ApiCallback2() {
                    @Override
                    public void onStart() {
                        // Updates the caller's Ban object in place when the request starts, before
                        // the server answers. A failed request still leaves the edited values. The
                        // guard skips this when the attachment had no ban or was neither type.
                        if (banInfo != null) {
                            banInfo.setAdminId(AccountManager.getInstance().getUserId());
                            banInfo.setComment(comment);
                            banInfo.setEndDate(endDate);
                            // The local reason is reassigned above, so it is not effectively final
                            // and cannot be captured here; the field is read instead.
                            banInfo.setReason(BanUserDialog.this.reason);
                            banInfo.setCommentVisible(commentVisible);
                            // The ban date is the time the request starts, in seconds.
                            banInfo.setDate((System.currentTimeMillis()) / 1000);
                        }
                    }

                    @Override
                    public void onResult(ApiResponse response) {
                        // A dialog opened without an attachment reports a completed ban; one
                        // opened for a profile or group just says done.
                        Toast.makeText(App.getInstance(), user == null ? App.getInstance().getString(R.string.user_ban_complete) : App.getInstance().getString(R.string.done), Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onBanned();
                        }
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog captchaDialog) {

                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        // On this path only code 15 produces a message.
                        if (error.getCode() == 15) {
                            Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.cannot_block_admin), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions thrown while building or sending the request are only printed, and the
            // user sees no message.
            e.printStackTrace();
        }
    }

    public void setListener(BanListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the same dialog with no profile or group header and no prefill from an existing ban.
     */
    public void showDialog() {
        showDialogFor(null);
    }

    /**
     * Sets linkEdit and the prefilled fields, which ban() relies on when the OK button triggers
     * it.
     */
    public void showDialogFor(Attachment user) {
        this.user = user;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View layout = View.inflate(activity, R.layout.ban_user_dialog, null);
        linkEdit = (EditText) layout.findViewById(R.id.link_edit_text);
        if (linkMode) {
            linkEdit.setVisibility(View.VISIBLE);
        }

        if (user != null) {
            final ImageView image = (ImageView) layout.findViewById(R.id.image);
            final TextView text = (TextView) layout.findViewById(R.id.text);
            ViewGroup userLayout = (ViewGroup) layout.findViewById(R.id.user_layout);

            if (user instanceof UserProfile) {
                final UserProfile profile = (UserProfile) user;
                // This is null when the profile has no ban; the header then stays hidden and the
                // fields keep their current values.
                banInfo = profile.getBan();
                text.setText(profile.getFullName());
                // Tries Picasso's cache first with OFFLINE; if that fails, onError loads the same
                // URL again with network access allowed. Both loads crop the photo with
                // CircleTransform.
                RequestCreator rc = Picasso.get().load(profile.getPhotoUrl());
                rc.networkPolicy(NetworkPolicy.OFFLINE);
                rc.transform(new CircleTransform());
                rc.into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception ex) {
                        RequestCreator rc = Picasso.get().load(profile.getPhotoUrl());
                        rc.transform(new CircleTransform());
                        rc.into(image);
                    }
                });
            } else if (user instanceof Group) {
                final Group groupItem = (Group) user;
                banInfo = groupItem.getBan();
                text.setText(groupItem.getName());
                RequestCreator rc = Picasso.get().load(groupItem.getPhotoUrl());
                rc.networkPolicy(NetworkPolicy.OFFLINE);
                rc.transform(new CircleTransform());
                rc.into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception ex) {
                        RequestCreator rc = Picasso.get().load(groupItem.getPhotoUrl());
                        rc.transform(new CircleTransform());
                        rc.into(image);
                    }
                });
            }
            // Prefills the dialog from the existing ban, except the block time, so the length
            // spinner starts at the last chosen position.
            if (banInfo != null) {
                commentVisible = banInfo.isCommentVisible();
                reason = banInfo.getReason();
                comment = banInfo.getComment();
                userLayout.setVisibility(View.VISIBLE);
            }
        }

        Spinner reasonSpinner = (Spinner) layout.findViewById(R.id.reasonSpinner);
        Spinner blockTimeSpinner = (Spinner) layout.findViewById(R.id.block_time_spinner);
        EditText commentEdit = (EditText) layout.findViewById(R.id.comment);
        CheckBox showCommentBox = (CheckBox) layout.findViewById(R.id.showComment);

        // The selection is set before the listener is attached, so when the spinner reports its
        // selection the listener writes back the same value.
        reasonSpinner.setSelection(reason);
        reasonSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Positions outside 0 to 4 leave reason unchanged.
                        switch (pos) {
                            case 0:
                                reason = 0;
                                break;
                            case 1:
                                reason = 1;
                                break;
                            case 2:
                                reason = 2;
                                break;
                            case 3:
                                reason = 3;
                                break;
                            case 4:
                                reason = 4;
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        blockTimeSpinner.setSelection(blockTime);
        blockTimeSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Positions map one to one onto blockTime; ban() turns only 1 to 5 into a
                        // duration.
                        switch (pos) {
                            case 0:
                                blockTime = 0;
                                break;
                            case 1:
                                blockTime = 1;
                                break;
                            case 2:
                                blockTime = 2;
                                break;
                            case 3:
                                blockTime = 3;
                                break;
                            case 4:
                                blockTime = 4;
                                break;
                            case 5:
                                blockTime = 5;
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // The text is set before the watcher is added, so this prefill is not reported as an edit;
        // every later keystroke replaces comment.
        commentEdit.setText(comment);
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    comment = s.toString();
                } else {
                    comment = null;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        showCommentBox.setChecked(commentVisible);
        showCommentBox.setOnCheckedChangeListener((compoundButton, b) -> commentVisible = b);
        builder.setView(layout);
        builder.setTitle(activity.getString(R.string.ban_user));
        // ban() reads the fields at the moment OK is pressed.
        builder.setPositiveButton("OK", (dialog, which) -> ban());
        builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> {
            dialog.cancel();
            // Hides the keyboard for both text fields, since either may have focus.
            CommonUtils.hideKeyboard(activity, linkEdit);
            CommonUtils.hideKeyboard(activity, commentEdit);
        });
        builder.setOnCancelListener(dialog -> {
        });
        builder.show();
    }
}
