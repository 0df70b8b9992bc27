/*
 * Joins a community through the groups API and shows a short toast once the response reports
 * success; a failure or the start event produces no feedback. Calls for the same id share one
 * request: a tag built from the id finds a pending request, and the new callback is attached to it
 * instead of a second request being sent.
 */
package com.vk.admin.utils;

import android.content.Context;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.OperationResult;

public class GroupJoiner {
    /**
     * Создает объект, присоединяющий к группам
     * @param context Любой контекст
     */
    public GroupJoiner(Context context) {
    }

    /**
     * Подписывает на группу
     * @param gid Идентификатор группы
     */
    public void joinGroup(long gid) {
        RequestParams params = new RequestParams();
        // Negative ids are flipped, so -42 and 42 both send group_id 42.
        params.put("group_id", gid < 0 ? -gid : gid);
        ApiCallback2 requestHandler = new ApiCallback2() {
            @Override
            public void onResult(ApiResponse r) {
                // The toast takes its context from App, not from the context passed to the
                // constructor.
                if (OperationResult.fromHolder(r).isSuccess()) {
                    Toast.makeText(App.getInstance(), R.string.joinedCommunity,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onApiFailure(ApiError error) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {

            }
        };

        // Если запрос с этим тэгом уже выполняется, подключаемся к нему
        String tag = "join_group" + String.valueOf(gid);
        // The tag uses gid before flipping, so -42 and 42 give the distinct tags join_group-42 and
        // join_group42 and do not share a request.
        if (VkApi.getRequest(tag) != null) {
            VkApi.getRequest(tag).addCallback(requestHandler);
        } else {
            VkApi.groupsApi().join(params).execute(tag, requestHandler);
        }

    }
}
