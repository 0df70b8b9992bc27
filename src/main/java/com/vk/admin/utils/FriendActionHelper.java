/*
 * Starts friend-related actions for a user list: opening a conversation, adding or removing a
 * friend, banning, removing a bookmark, and editing which friend lists a user belongs to.
 * Destructive actions go through a confirm dialog. Its click listener sends the request, and its
 * response callback, on success, reports the user and row position through FriendActionListener.
 * listener and context are package-private because those separate listener and callback classes
 * read them. showPopupMenu installs the per-row menu handler, which routes menu choices back into
 * these methods.
 */
package com.vk.admin.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.AccountManager;
import com.vk.admin.adapters.UserGroupListAdapter;
import com.vk.admin.ads.details.FriendsList;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.ConversationFragment;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.FriendList;
import com.vk.admin.model.OperationResult;
import com.vk.admin.model.UserProfile;

import java.util.ArrayList;

public class FriendActionHelper {
    /**
     * May be null; every response callback checks it before calling onFriendAction.
     */
    FriendActionListener listener;
    Context context;

    public FriendActionHelper(Context context, FriendActionListener listener){
        this.context = context;
        this.listener = listener;
    }

    public void openMessages(Attachment user){
        // Opens the conversation as the account returned by AccountManager.getCurrentUser, so a
        // current user must be set.
        ConversationFragment.openFromItem(context, user, AccountManager.getCurrentUser().getId(), false);
    }
    public void confirmRemoveFriend(final UserProfile user, final int position){
        DialogUtils.showConfirmDialog(context, context.getString(R.string.are_you_sure), context.getString(R.string.yes), new RemoveFriendClickListener(this, user, position));
    }

    public void showPopupMenu(final UserGroupListAdapter adapter, final boolean isFriend){
        showPopupMenu(adapter, isFriend, R.menu.friend_popup_menu);
    }

    /**
     * A null adapter is ignored. Otherwise the handler is installed as the adapter's listener for
     * both row clicks and overflow clicks.
     */
    public void showPopupMenu(final UserGroupListAdapter adapter, final boolean isFriend, final int menuResId){
        if(adapter == null)
            return;
        adapter.setListener(new FriendItemMenuHandler(this, menuResId, isFriend));
    }

    public void showAddFriendDialog(final UserProfile user){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View view = LayoutInflater.from(context).inflate(R.layout.edit_text_dialog, null);
        builder.setView(view);
        // The field is read only when OK is pressed, so the text present at that moment is sent as
        // the request message.
        final EditText input = (EditText) view.findViewById(R.id.edit_text);
        input.setHint(R.string.add_a_message);
        builder.setTitle(R.string.add_to_friends);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RequestParams params = new RequestParams();
                params.put("user_id", user.getId());
                params.put("text", input.getText().toString());
                VkApi.friendsApi().add(params).execute(new ApiCallback2() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(ApiResponse response) {
                        OperationResult result = OperationResult.fromHolder(response);
                        // Maps the result code to a toast: 1 shows requestsentok, 2 shows
                        // requestacceptedok, 4 shows request_already_sent, and any other value
                        // shows error_occurred.
                        if(result.getResult() == 1){
                            Toast.makeText(App.getInstance(), R.string.requestsentok, Toast.LENGTH_SHORT).show();
                        } else if(result.getResult() == 2){
                            Toast.makeText(App.getInstance(), R.string.requestacceptedok, Toast.LENGTH_SHORT).show();
                        } else if(result.getResult() == 4){
                            Toast.makeText(App.getInstance(), R.string.request_already_sent, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(App.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onApiFailure(com.vk.admin.api.error.ApiError error) {
                        // Error code 174 gets its own message, you_cant_add_yourself_as_friend.
                        // Every other API error shows the generic message.
                        if(error.getCode() == 174){
                            Toast.makeText(App.getInstance(), R.string.you_cant_add_yourself_as_friend, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(App.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog captcha) {
                        Toast.makeText(App.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        builder.show();

    }

    /**
     * Called from the menu click listener with the menu's isFriend flag as notifyListener.
     */
    void confirmBanUser(final UserProfile user, final boolean notifyListener, final int position) {
        DialogUtils.showConfirmDialog(context, context.getString(R.string.ban_user_confirm), context.getString(R.string.yes), new BanConfirmClickListener(this, user, notifyListener, position));
    }

    public void confirmRemoveFromBookmarks(final UserProfile user, final int position) {
        DialogUtils.showConfirmDialog(context, context.getString(R.string.are_you_sure), context.getString(R.string.yes), new RemoveBookmarkClickListener(this, user, position));
    }

    public void showManageLists(Attachment item){
        // The cast throws unless the item is a UserProfile.
        final UserProfile user = (UserProfile) item;
        // The lists come only from the item cache, keyed by friendslist_ plus the current user's
        // id. Without a cached entry, or with null lists, no dialog is shown and nothing is
        // fetched.
        if(ItemCache.getInstance().getItemCache().get("friendslist_"+String.valueOf(AccountManager.getCurrentUser().getId())) == null)
            return;
        final FriendsList friendsList = (FriendsList) ItemCache.getInstance().getItemCache().get("friendslist_"+String.valueOf(AccountManager.getCurrentUser().getId()));
        if(friendsList.getLists() == null)
            return;
        // Three parallel arrays indexed like the cached lists: display names, initial membership
        // from user.isInList, and the list ids for the request.
        final CharSequence[] items = new CharSequence[friendsList.getLists().getItems().size()];
        final boolean[] checked = new boolean[friendsList.getLists().getItems().size()];
        final int[] ids = new int[friendsList.getLists().getItems().size()];
        for(int i = 0; i < friendsList.getLists().getItems().size(); i++){
            FriendList friendList = (FriendList) friendsList.getLists().getItems().get(i);
            items[i] = friendList.getName();
            checked[i] = user.isInList(friendList.getId());
            ids[i] = friendList.getId();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.manage_lists));
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The dialog edits the same checked array that the OK handler passes to
                // saveFriendLists, so cancelling simply discards the changes.
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveFriendLists(user, ids, checked);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.show();
    }

    private void saveFriendLists(final UserProfile user, final int ids[], final boolean checked[]){
        RequestParams params = new RequestParams();
        params.put("user_id", user.getId());
        // comma-separated ids of the checked lists
        String listIds="";
        final ArrayList<Integer> sl = new ArrayList<>();
        // For ids [3, 7, 9] with checked [true, false, true], listIds becomes "3,9," with a
        // trailing comma and selectedIds becomes [3, 9]. With nothing checked, list_ids is sent as
        // an empty string.
        for(int i = 0; i < ids.length; i++){
            if(checked[i]) {
                listIds += String.valueOf(ids[i])+",";
                sl.add(ids[i]);
            }
        }
        // Unboxes the collected ids into the int array that updateFriendLists takes.
        final int[] selectedIds = new int[sl.size()];
        for(int g = 0; g < sl.size(); g++){
            selectedIds[g] = sl.get(g);
        }
        params.put("list_ids", listIds);
        ApiCallback2 callback = new ApiCallback2() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(ApiResponse response) {
                OperationResult result = OperationResult.fromHolder(response);
                if(!result.isSuccess())
                    return;
                // The local profile changes only after the server reports success, so a failed
                // edit leaves the old membership in place.
                user.updateFriendLists(selectedIds);
                Toast.makeText(App.getInstance(), R.string.lists_edited, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onApiFailure(com.vk.admin.api.error.ApiError error) {

            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {

            }
        };
        VkApi.friendsApi().edit(params).execute(callback);
    }

    /**
     * Receives the user and the adapter position an action started from, after a friend removal,
     * ban or bookmark removal succeeds.
     */
    public interface FriendActionListener{
        void onFriendAction(UserProfile user, int position);
    }
}
