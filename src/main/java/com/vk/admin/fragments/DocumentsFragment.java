/*
 * Lists an owner's documents on one page in one of two modes, chosen by the "choose" argument.
 * setupContent attaches an adapter with an empty list and then calls loadPage, which fetches
 * through execute.getDocs and replaces the adapter's items. In choose mode a tap returns the
 * picked document as the activity result and finishes the host activity. Otherwise a tap opens the
 * document's URL in a web view, and the row menu is handled by the adapter.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.support.v7.widget.RecyclerView;

import com.vk.admin.R;
import com.vk.admin.activities.WebViewActivity;
import com.vk.admin.adapters.DocumentListAdapter;
import com.vk.admin.ads.details.DocsListResponse;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.attachment.DocumentAttachment;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.model.Attachment;

import java.util.ArrayList;

/**
 * The documents of "owner_id". With "choose" a tap returns the document to the caller as "doc";
 * otherwise it opens the document, and the row menu offers download, share and add.
 */
public class DocumentsFragment extends TabbedListFragment {

    private long ownerId;
    /**
     * False when the argument is absent, because Bundle.getBoolean defaults to false.
     */
    private boolean choose;
    private RecyclerView list;
    private DocumentListAdapter adapter;

    @Override
    protected void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        ownerId = getArguments().getLong("owner_id");
        choose = getArguments().getBoolean("choose");
        toolbar.setTitle(R.string.documents_list_title);
        list = addPage(getString(R.string.documents_list_title));
        // Starts empty so the page can show before the first response replaces the items.
        adapter = new DocumentListAdapter(getActivity(), new ArrayList<Attachment>());
        adapter.setListener(new DocumentListAdapter.MenuActionListener() {
            @Override
            public void onItemClick(Attachment item, int position) {
                // Taps on rows that are not documents are ignored.
                if (!(item instanceof DocumentAttachment)) return;
                DocumentAttachment doc = (DocumentAttachment) item;
                if (choose) {
                    Intent data = new Intent();
                    data.putExtra("doc", doc);
                    // The result is set before finish, so the caller receives "doc" with
                    // RESULT_OK.
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } else {
                    WebViewActivity.start(getActivity(), doc.getUrl(), doc.getDocTitle());
                }
            }

            @Override
            public void onItemMenu(Attachment entity, int position, View view) {
                // The adapter builds the menu itself, anchored to the tapped row's view.
                adapter.showItemMenu(entity, view, position);
            }
        });
        list.setAdapter(adapter);
        refreshPages();
        loadPage(0);
    }

    /**
     * execute.getDocs for the owner.
     */
    @Override
    protected void loadPage(int pageIndex) {
        // The page index is ignored, so every page loads the same full list for the owner.
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        VkApi.executeApi().getDocs(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                setLoading(true);
            }

            @Override
            public void onResult(ApiResponse response) {
                setLoading(false);
                // Each load replaces the items instead of appending, so a refresh shows no
                // duplicates.
                adapter.replaceItems(DocsListResponse.fromContext(response).getDocs());
                updateEmptyViews();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                setLoading(false);
                // A failure keeps the items from the last successful load.
                showErrorMessage(R.string.check_your_network_connection);
            }

            @Override
            public void onApiFailure(ApiError error) {
                setLoading(false);
                showErrorMessage(R.string.error_occurred);
            }
        });
    }
}
