/*
 * Applies the outcome of an album delete request to the carousel list. It reaches the fragment and
 * the adapter through the chain of delete listener, menu listener and click listener. The row is
 * removed when the request starts, not when the reply arrives.
 */
package com.vk.admin.fragments;

import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.OperationResult;

class AlbumDeleteCallback implements ApiCallback2
{
    final AlbumDeleteListener deleteListener;

    AlbumDeleteCallback(AlbumDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onNetworkFailure(CaptchaDialog dialog)
    {
        //empty
    }

    @Override
    public void onApiFailure(ApiError error)
    {
        //empty
    }

    @Override
    public void onResult(ApiResponse holder)
    {
        OperationResult.fromHolder(holder).isSuccess();
    }

    @Override
    public void onStart()
    {
        // The paging offset drops by one because the server list shifts after a delete, e.g.
        // offset 20 becomes 19, so the next page neither skips nor repeats an album.
        if (deleteListener.menuListener.clickListener.fragment.albumPage != null)
            deleteListener.menuListener.clickListener.fragment.albumPage.setOffset(deleteListener.menuListener.clickListener.fragment.albumPage.getOffset() - 1);

        deleteListener.menuListener.clickListener.adapter.removeItem(deleteListener.menuListener.position);
        deleteListener.menuListener.clickListener.fragment.updateEmptyViews();
    }
}
