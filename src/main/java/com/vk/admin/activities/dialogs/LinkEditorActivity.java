/*
 * Edits the text of an existing group link through the groups editLink API. readArguments takes
 * the link parcelable, group id and position. buildContent checks the link's prefix: for VK page
 * links the field edits the description and the title is shown read-only; for other links the
 * field edits the title. On success the position, new text and an only_desc flag are returned so
 * the caller can tell which attribute changed. Failures clear loading and rebuild the dialog from
 * the original link.
 */
package com.vk.admin.activities.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.LinkAttachment;
import com.vk.admin.utils.CommonUtils;

public class LinkEditorActivity extends AlertDialogsActivity {

    LinkAttachment link;
    EditText titleInput;
    long groupId;
    boolean onlyDescription;
    int position;

    @Override
    protected void readArguments(Bundle args) {
        // With no extras, link stays null and buildContent cannot run, so the "link" extra is
        // required.
        if (args != null) {
            link = args.getParcelable("link");
            groupId = args.getLong("group_id");
            position = args.getInt("position");
        }
    }

    @Override
    protected int getCancelTextRes() {
        return 0;
    }

    @Override
    protected int getPositiveTextRes() {
        return 0;
    }

    @Override
    protected int getTitleRes() {
        return R.string.link;
    }

    @Override
    protected String getRequestKey() {
        // For group 42 this gives "edit_link_42".
        return "edit_link_" + String.valueOf(groupId);
    }

    @Override
    protected void hideKeyboard() {
    }

    @Override
    protected void buildContent(AlertDialog.Builder builder) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(this);
        // Header text shown only in description mode, where it holds the link title.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        TextView linkText = new TextView(this);
        linkText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // The full URL is always shown, in a smaller 12sp font.
        linkText.setText(link.getLink());

        titleInput = new EditText(this);
        titleInput.setHint(getString(R.string.title));
        // This value is replaced in both branches below; it matters only for its hint.
        titleInput.setText(link.getLinkTitle());

        // Links to VK pages only allow editing the description
        onlyDescription = link.getLink().startsWith("http://vk.com") || link.getLink().startsWith("https://vk.com") || link.getLink().startsWith("http://vkontakte.ru") || link.getLink().startsWith("https://vkontakte.ru");

        if (onlyDescription) {
            textView.setText(link.getLinkTitle());
            titleInput.setText(link.getDescription());
            titleInput.setHint(getString(R.string.description));
        } else {
            // In title mode the field already holds the title, so the header would repeat it.
            textView.setVisibility(View.GONE);
            titleInput.setText(link.getLinkTitle());
        }

        int padding16dp = CommonUtils.dpToPx(16.0F);
        linearLayout.setPadding(padding16dp, padding16dp, padding16dp, padding16dp);
        linearLayout.addView(textView);
        linearLayout.addView(linkText);
        linearLayout.addView(titleInput);
        builder.setView(linearLayout);
    }

    @Override
    protected void onDialogCreated() {
    }

    @Override
    protected void onConfirmed() {
        // Final so the callback can return exactly the text that was sent.
        final String text = titleInput.getText().toString();

        RequestParams requestParams = new RequestParams();
        requestParams.put("group_id", groupId);
        // The link's item id selects which of the group's links is changed.
        requestParams.put("link_id", link.getItemId());
        requestParams.put("text", text);

        // Like onConfirmed in the other dialogs, this returns at once, and the callbacks either
        // finish or reshow the dialog.
        VkApi.groupsApi().editLink(requestParams).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                setLoading(true);
            }

            @Override
            public void onResult(ApiResponse apiResponse) {
                Intent intent = new Intent();
                intent.putExtra("position", position);
                intent.putExtra("text", text);
                // only_desc tells the caller whether "text" is the new description or the new
                // title.
                intent.putExtra("only_desc", onlyDescription);
                finishWithResult(intent);
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {
                // The rebuilt dialog reads the original link again, so the edited text is reset.
                setLoading(false);
                showDialog();
            }

            @Override
            public void onApiFailure(ApiError apiError) {
                // API errors get the same recovery as network failures, with no message shown.
                setLoading(false);
                showDialog();
            }
        });
    }

    @Override
    protected void onCancelled() {
        finishWithResult(null);
    }
}
