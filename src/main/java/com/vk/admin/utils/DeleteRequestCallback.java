/*
 * Relays the progress of a wall delete request to the DeleteListener held by the
 * DeleteConfirmListener that created it. It hands back that listener's post and position unchanged
 * so the caller can find the list item, and it skips a null listener.
 */
package com.vk.admin.utils;

import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.OperationResult;

class DeleteRequestCallback implements ApiCallback2 {
    final DeleteConfirmListener parent;

    DeleteRequestCallback(DeleteConfirmListener parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(ApiResponse result) {
        OperationResult r = OperationResult.fromHolder(result);
        // onDeleted fires only when the result is a success.
        if (r.isSuccess() && parent.listener != null) {
            parent.listener.onDeleted(parent.post, parent.position);
        }
    }

    @Override
    public void onStart() {
        if (parent.listener != null) {
            parent.listener.onDeleteStarted(parent.post, parent.position);
        }
    }

    /**
     * Neither failure path calls the listener, so after onDeleteStarted it gets no further call
     * when the delete fails.
     */
    @Override
    public void onApiFailure(ApiError error) {
    }

    @Override
    public void onNetworkFailure(CaptchaDialog captcha) {
    }
}
