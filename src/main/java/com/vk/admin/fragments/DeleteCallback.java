/*
 * Reacts to the delete request started by ConfirmDeleteListener. Only onStart does anything: it
 * takes the row out of the list. The result and failure callbacks leave the list as it is.
 */
package com.vk.admin.fragments;

import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;

class DeleteCallback implements ApiCallback2
{
    final ConfirmDeleteListener confirm;

    DeleteCallback(ConfirmDeleteListener confirm)
    {
        this.confirm = confirm;
    }

    @Override
    public void onStart()
    {
        // The row is removed as soon as the request starts, before any response. It uses the
        // position captured when the row's popup menu was opened.
        LinkItemListener owner = confirm.menuClick.owner;
        owner.adapter.removeItemAt(confirm.menuClick.position);
    }

    @Override
    public void onResult(ApiResponse response)
    {

    }

    @Override
    public void onNetworkFailure(CaptchaDialog dialog)
    {

    }

    @Override
    public void onApiFailure(ApiError error)
    {

    }
}
