/*
 * Sends messages picked elsewhere on to one user or chat. startForwardMessages packs the
 * recipient, the titles and the message ids into the intent. onCreate turns the recipient into one
 * peer id and shows who the messages go to. send posts messages.send with the ids and any comment;
 * on success it shows a toast and closes, and on failure it lets the user retry.
 */
package com.vk.admin.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.utils.CommonUtils;

/**
 * Sends chosen messages on to a user or chat of the signed-in user's own messages, with an
 * optional comment.
 */
public class ForwardMessagesActivity extends AppCompatActivity {

    private long peerId;
    private String forwardIds;
    private EditText textInput;
    private View sendButton;

    /**
     * uid is the user to write to, or 0 with chatId the chat; title names the recipient,
     * forwardTitle describes the messages and forwardIds lists them.
     */
    public static void startForwardMessages(Context context, long uid, long chatId, String title, String forwardTitle, String forwardIds) {
        Intent intent = new Intent(context, ForwardMessagesActivity.class);
        intent.putExtra("user_id", uid);
        intent.putExtra("chat_id", chatId);
        intent.putExtra("name", title);
        intent.putExtra("forward_title", forwardTitle);
        intent.putExtra("forward_messages", forwardIds);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_messages);
        setTitle(R.string.forward);
        long chatId = getIntent().getLongExtra("chat_id", 0);
        // A non-zero chat id wins and is offset by 2000000000, while a user id passes as it is;
        // for example, chat 15 gives peer 2000000015.
        peerId = chatId != 0 ? 2000000000 + chatId : getIntent().getLongExtra("user_id", 0);
        forwardIds = getIntent().getStringExtra("forward_messages");
        // Without a name, the recipient line shows the numeric peer id.
        String name = getIntent().getStringExtra("name");
        ((TextView) findViewById(R.id.forward_recipient)).setText(getString(R.string.forward_to, name != null ? name : String.valueOf(peerId)));
        ((TextView) findViewById(R.id.forward_title)).setText(getIntent().getStringExtra("forward_title"));
        textInput = (EditText) findViewById(R.id.forward_text);
        sendButton = findViewById(R.id.forward_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        // The button stays disabled while the request runs, so one tap sends once; onFailed
        // enables it again.
        sendButton.setEnabled(false);
        RequestParams params = new RequestParams();
        params.put("peer_id", peerId);
        // Each tap draws a new random_id.
        params.put("random_id", CommonUtils.randomInRange(0, Integer.MAX_VALUE - 1));
        params.put("forward_messages", forwardIds);
        String text = textInput.getText().toString();
        // An empty comment is left out, so only the forwarded messages go; the text is not
        // trimmed, so spaces alone are sent as a comment.
        if (text.length() > 0) {
            params.put("message", text);
        }
        VkApi.messagesApi().send(params).execute(new ApiCallback2() {
            @Override
            public void onResult(ApiResponse response) {
                // The application context is used because the activity finishes right after the
                // toast.
                Toast.makeText(App.getInstance(), R.string.messages_forwarded, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onApiFailure(ApiError error) {
                // API and network failures end the same way: the button comes back and an error
                // toast is shown.
                onFailed();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                onFailed();
            }

            @Override
            public void onStart() {
            }
        });
    }

    private void onFailed() {
        sendButton.setEnabled(true);
        Toast.makeText(App.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
    }
}
