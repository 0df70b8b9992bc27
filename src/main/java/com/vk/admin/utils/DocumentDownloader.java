/*
 * Two ways to keep a document. download builds a file name and queues the URL with the system
 * DownloadManager into the public Downloads folder. fetchDocument sends docs.add with the owner,
 * the document id and an optional access key, and passes the response's parser to the caller's
 * callback.
 */
package com.vk.admin.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.vk.admin.R;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.attachment.DocumentAttachment;

/**
 * Saves documents: download() hands the file to the system download manager, fetchDocument()
 * adds it to the current user's documents (docs.add).
 */
public class DocumentDownloader {

    /**
     * Gets the docs.add result.
     */
    public interface ResultCallback {
        void onResult(Object result);
    }

    private final Context context;

    public DocumentDownloader(Context context) {
        this.context = context;
    }

    public void download(DocumentAttachment document) {
        // A slash in the title would be read as a folder, so both kinds of slash become
        // underscores: "a/b" becomes "a_b".
        String name = document.getDocTitle().replace('/', '_').replace('\\', '_');
        // The extension is added only when it is missing: "report" with "pdf" gives "report.pdf",
        // and "report.pdf" stays as it is.
        if (document.getExt() != null && !name.endsWith("." + document.getExt())) {
            name += "." + document.getExt();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(document.getUrl()));
        request.setTitle(document.getDocTitle());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show();
    }

    public void fetchDocument(DocumentAttachment document, final ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("owner_id", document.getOwnerId());
        params.put("doc_id", document.getDocId());
        // access_key is sent only when the document has one.
        if (document.getAccessKey() != null) params.put("access_key", document.getAccessKey());
        VkApi.docsApi().add(params).execute(new ApiCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // The callback gets response.parser rather than the whole response.
                callback.onResult(response.parser);
            }
        });
    }
}
