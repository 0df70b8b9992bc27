/*
 * Lets the user report a photo, video, wall post or a comment on one of them. show() builds a
 * dialog with a reason spinner and a comment field, whose listeners keep the reason and comment
 * fields current. OK calls sendReport, which picks the API method from reportType, adds the item,
 * owner and reason parameters and shows a toast when the result is a success.
 */
package com.vk.admin.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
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

public class ReportDialog {

    /**
     * Selects the API method in sendReport: 1 and 2 are photo and photo comment, 3 and 4 video and
     * video comment, 5 and 6 wall post and wall comment. A value of 0 makes show() do nothing.
     */
    private int reportType = -1;
    private long ownerId;
    private long itemId;
    /**
     * Index of the spinner row last selected, sent as the reason parameter; it stays 0 if no
     * selection event arrives.
     */
    private int reason = 0;
    /**
     * Latest text of the comment field; only report types 2 and 3 send it.
     */
    private String comment = null;
    private Context context;

    public ReportDialog(Context context, int reportType, long ownerId, long itemId){
        this.reportType = reportType;
        this.ownerId = ownerId;
        this.itemId = itemId;
        this.context = context;
    }
    
    private void sendReport() {
        RequestParams params = new RequestParams();
        String path = null;
        // Each case sets the method name and puts the item id under the parameter name that method
        // expects. owner_id and reason are shared by all methods and added after the switch.
        switch (reportType) {
            case 1:
                path = "photos.report";
                params.put("photo_id", itemId);
                break;
            case 2:
                path = "photos.reportComment";
                params.put("comment_id", itemId);
                params.put("comment", comment);
                break;
            case 3:
                path = "video.report";
                params.put("video_id", itemId);
                params.put("comment", comment);
                break;
            case 4:
                path = "video.reportComment";
                params.put("comment_id", itemId);
                break;
            case 5:
                path = "wall.reportPost";
                params.put("post_id", itemId);
                break;
            case 6:
                path = "wall.reportComment";
                params.put("comment_id", itemId);
                break;
        }
        String url = VkApi.baseUrl + path;
        params.put("owner_id", ownerId);
        params.put("reason", reason);
        
        // Only a successful result gives feedback, a short toast built from the application
        // instance; the start and failure callbacks do nothing.
        VkApi.accountApi().call(params, url).execute(new ApiCallback2() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(ApiResponse result) {
                OperationResult res = OperationResult.fromHolder(result);
                if (res.isSuccess()) {
                    Toast.makeText(App.getInstance(), R.string.report_sent, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onApiFailure(ApiError error) {
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
            }
        });
    }

    public void show() {
        if (reportType == 0) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.report_layout, null, false);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        EditText editText = (EditText) view.findViewById(R.id.edit_text);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int id, long pos) {
                // The int argument is the position of the selected row, so reason holds the row
                // index, e.g. 2 for the third reason.
                reason = id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Copies the whole field on every change, so the text present when OK is pressed
                // is what gets sent.
                comment = s.toString();
            }

            @Override
            public void afterTextChanged(Editable e) {
            }
        });
        // Only the video report (type 3) reveals the comment field; for other types it keeps
        // whatever visibility the layout gives it.
        if (reportType == 3) {
            editText.setVisibility(View.VISIBLE);
        }
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendReport();
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.setTitle(context.getString(R.string.report));
        builder.setView(view);
        builder.show();
    }
}
