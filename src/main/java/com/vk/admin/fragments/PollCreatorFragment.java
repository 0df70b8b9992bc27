/*
 * Creates a new poll or edits an existing one for a given owner, then returns the resulting poll
 * to the calling activity. The working poll is updated as the user types, toggles anonymity or
 * adds and removes answers. originalPoll keeps the poll as loaded, so editPoll can work out which
 * answers changed, were added or were deleted. The done menu item leads through submitPoll to
 * createPoll or editPoll. Each sends a request tagged "create_poll" or "edit_poll" with
 * pollCallback. On success, that callback sets RESULT_OK with the poll and finishes the activity.
 * poll, originalPoll and editMode are saved across recreation.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.d.t.poll.Poll;
import com.vk.admin.d.t.poll.PollAnswer;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollCreatorFragment extends BaseFragment {

    /**
     * Working poll that is kept in step with the inputs; this is what submit reads and what the
     * instance state saves.
     */
    private Poll poll;
    /**
     * Snapshot of the loaded poll for editPoll's comparison. In create mode it is a fresh Poll
     * that editPoll never reads.
     */
    private Poll originalPoll;
    /**
     * Read from the "owner_id" argument and sent with both requests.
     */
    private long ownerId;
    /**
     * True only when a poll was passed in the arguments, or when a saved state says so.
     */
    private boolean editMode = false;

    @Override
    public boolean onCloseRequested() {
        // Drops any pending create or edit request by its tag before the close is allowed.
        VkApi.removeRequest("create_poll");
        VkApi.removeRequest("edit_poll");
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.poll_creator_fragment_layout, container, false);
        toolbar = (Toolbar) parentView.findViewById(R.id.toolbar);
        ((BaseActivity) getActivity()).setToolbar(toolbar);

        CommonUtils.styleToolbarOfView(parentView, this);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.please_wait));

        titleInput = (EditText) parentView.findViewById(R.id.title);
        answersLayout = (ViewGroup) parentView.findViewById(R.id.answers_layout);
        anonymousSwitch = (SwitchCompat) parentView.findViewById(R.id.anonym);
        addAnswerButton = (TextView) parentView.findViewById(R.id.add_answer_button);

        Bundle bundle = getArguments();
        if(bundle != null){
            // Read from the arguments even on recreation, because onSaveInstanceState does not
            // store it.
            ownerId = bundle.getLong("owner_id");
            // On recreation, the saved working poll, snapshot and mode replace the arguments, so
            // edits that were not submitted survive.
            if(savedInstanceState != null){
                poll = savedInstanceState.getParcelable("poll");
                originalPoll = savedInstanceState.getParcelable("original_poll");
                editMode = savedInstanceState.getBoolean("edit");
            } else {
                poll = bundle.getParcelable("poll");

                originalPoll = new Poll();

                // In edit mode originalPoll gets copies of poll's answers (setAnswers copies them),
                // so editing, adding or removing answers leaves originalPoll as loaded.
                if(poll != null){
                    editMode = true;
                    originalPoll.setAnonymous(poll.isAnonymous());
                    originalPoll.setQuestion(poll.getQuestion());
                    originalPoll.setAnswers(poll.getAnswers());
                } else {
                    // A new poll starts with two empty answers, so two answer fields appear.
                    poll = new Poll();
                    poll.setAnswers(new ArrayList<PollAnswer>());
                    poll.getAnswers().add(new PollAnswer());
                    poll.getAnswers().add(new PollAnswer());
                }
            }

            if(editMode){
                toolbar.setTitle(R.string.edit_poll);
                // Anonymity is hidden when editing, since editPoll never sends is_anonymous.
                parentView.findViewById(R.id.anonym_layout).setVisibility(View.GONE);
            } else {
                toolbar.setTitle(R.string.new_poll);
            }
        }

        // Values are filled in before the listeners are attached, so setting them does not write
        // back into poll.
        titleInput.setText(poll.getQuestion());

        anonymousSwitch.setChecked(poll.isAnonymous());

        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke updates poll's question, so submit and save always see the
                // current text.
                poll.setQuestion(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        addAnswerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The cap is checked on the list size, which includes blank answers and, in edit
                // mode, loaded ones. Reaching ten blocks further additions.
                if(poll.getAnswers().size() == 10){
                    Toast.makeText(App.getInstance(), R.string.only_ten_answers, Toast.LENGTH_SHORT).show();
                    return;
                }

                final PollAnswer answer = new PollAnswer();

                // Added to the model before its row, so submit sees it even if its text is never
                // typed. Only rows added here take focus and open the keyboard.
                poll.getAnswers().add(answer);

                addAnswerView(answersLayout, answer, true);
            }
        });

        anonymousSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                poll.setAnonymous(b);
            }
        });

        // Rows for answers that already exist are built without focus.
        for(int i=0; i< poll.getAnswers().size(); i++){
            addAnswerView(answersLayout, (PollAnswer) poll.getAnswers().get(i), false);
        }

        // The done item of this menu leads to submitPoll through onOptionsItemSelected.
        inflateToolbarMenu(R.menu.done_black);

        return parentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.done: {
                submitPoll();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // All three values are restored in onCreateView when savedInstanceState is present.
        outState.putParcelable("poll", poll);
        outState.putParcelable("original_poll", originalPoll);
        outState.putBoolean("edit", editMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflates one answer row and binds its text field to answer as the user types. Its remove
     * button drops both the answer and the row. It then reconnects pollCallback to any tagged
     * request that is still pending.
     */
    private void addAnswerView(final ViewGroup parent, final PollAnswer answer, boolean focus){
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.poll_creator_answer, null);
        ImageButton button = (ImageButton) view.findViewById(R.id.button);
        final EditText title = (EditText) view.findViewById(R.id.title);

        title.setText(answer.getText());

        parent.addView(view);
        // Each answer field gets an id from CommonUtils.randomInRange(0, 1000), in place of the
        // layout id that every row would otherwise share.
        title.setId(CommonUtils.randomInRange(0, 1000));

        if(focus){
            title.requestFocus();
            CommonUtils.showKeyboard(title, getActivity());
        }

        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                answer.setText(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For an answer that was loaded, removing it here makes editPoll report its id in
                // delete_answers.
                poll.getAnswers().remove(answer);
                parent.removeView(view);
            }
        });

        // Re-attach the callback to requests that are still running
        ApiRequest request = VkApi.getRequest("create_poll");
        if(request != null){
            // The dialog is shown again for a request that started before the view was recreated.
            // pollCallback hides it when the request ends.
            progressDialog.show();
            request.setListener(pollCallback);
        }

        request = VkApi.getRequest("edit_poll");
        if(request != null){
            progressDialog.show();
            request.setListener(pollCallback);
        }
    }

    /**
     * Shared by the create and edit requests; it reads editMode at the time a result arrives.
     */
    ApiCallback2 pollCallback = new ApiCallback2() {
        @Override
        public void onStart() {
            progressDialog.show();
        }

        @Override
        public void onNetworkFailure(CaptchaDialog captchaDialog) {
            progressDialog.cancel();
        }

        @Override
        public void onResult(ApiResponse response) {
            progressDialog.cancel();

            // In edit mode the working poll already holds the edited state and is returned as is.
            // On creation, the poll is built from the response.
            Poll p = editMode ? poll : Poll.fromAttachment(response);

            Intent intent = new Intent();
            intent.putExtra("poll", p);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }

        @Override
        public void onApiFailure(ApiError error) {
            progressDialog.cancel();
            // In create mode a failure only closes the dialog.
            if(editMode)Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.could_not_edit_poll_error), Toast.LENGTH_SHORT).show();
        }
    };

    private void submitPoll(){
        if(editMode){
            editPoll();
        } else {
            createPoll();
        }
    }

    /**
     * Keeps answers that are not blank and not exactly "0", wrapping each in quotes after
     * Uri.encode. For example, "A B", "  " and "0" leave just "\"A%20B\"". The answer check runs
     * before the question check, so a missing question is reported only once the answers pass.
     */
    private void createPoll(){
        RequestParams params = new RequestParams();
        params.put("question", poll.getQuestion());

        final ArrayList<String> answers = new ArrayList<>();

        for(final PollAnswer answer : poll.getAnswers()){
            if(!answer.getText().trim().isEmpty() && !answer.getText().equals("0"))
            answers.add("\"" + Uri.encode(answer.getText()) + "\"");
        }

        if(answers.size() == 0){
            Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.poll_no_answeres_error), Toast.LENGTH_SHORT).show();
            return;
        }

        if(poll.getQuestion().trim().isEmpty() || poll.getQuestion().equals("0")){
            Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.enter_title), Toast.LENGTH_SHORT).show();
            return;
        }

        params.put("add_answers", "[" + CommonUtils.joinWithComma(answers) + "]");
        // Anonymity is sent as 1 or 0.
        params.put("is_anonymous", poll.isAnonymous() ? 1 : 0);
        params.put("owner_id", ownerId);

        VkApi
                .pollsApi()
                .create(params)
                .execute("create_poll", pollCallback);
    }

    private void editPoll(){
        // Only the list size is checked, so blank answers count toward passing.
        if(poll.getAnswers().size() == 0){
            Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.poll_no_answeres_error), Toast.LENGTH_SHORT).show();
            return;
        }

        if(poll.getQuestion().trim().isEmpty() || poll.getQuestion().equals("0")){
            Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.enter_title), Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams();

        params.put("owner_id", ownerId);
        params.put("poll_id", poll.getId());
        params.put("question", poll.getQuestion());

        final ArrayList<String> edit = new ArrayList<>();
        final ArrayList<String> add = new ArrayList<>();
        final ArrayList<String> delete = new ArrayList<>();

        // Matches each current answer to the snapshot by id. Example: snapshot 5 "Red" and 6
        // "Blue"; the current list has 5 "Rose" and a new "Green". The result is edit "5":"Rose",
        // add "Green", and 6 deleted in the pass below.
        for(PollAnswer answer : poll.getAnswers()){
            boolean exist = false;
            for(PollAnswer orgAnswer : originalPoll.getAnswers()){
                if(answer.getId() == orgAnswer.getId()){
                    exist = true;
                    // A loaded answer whose text is unchanged, blank or exactly "0" adds no edit
                    // entry.
                    if(!answer.getText().equals(orgAnswer.getText()) && !answer.getText().trim().isEmpty() && !answer.getText().equals("0")){
                        AdminLog.logInfo("Answer: " + answer.getText() + "; is not equal to original: " + orgAnswer.getText());
                        edit.add("\"" + String.valueOf(answer.getId()) + "\":\"" + Uri.encode(answer.getText()) + "\"");
                    }
                    break;
                }
            }
            // New answers are added without the blank or "0" filter that createPoll applies.
            if(!exist){
                AdminLog.logInfo("Answer: " + answer.getText() + "; is new");
                add.add("\"" + Uri.encode(answer.getText()) + "\"");
            }
        }

        // Second pass: any snapshot id missing from the current list is sent for deletion.
        for(PollAnswer orgAnswer : originalPoll.getAnswers()){
            boolean exist = false;
            for(PollAnswer answer : poll.getAnswers()){
                if(answer.getId() == orgAnswer.getId()){
                    exist = true;
                    break;
                }
            }
            if(!exist){
                AdminLog.logInfo("Answer: " + orgAnswer.getText() + "; was deleted");
                delete.add(String.valueOf(orgAnswer.getId()));
            }
        }

        // The joined strings are parsed into JSON values. If one parse fails, the remaining lists
        // are skipped, and the request is still sent without them.
        try {
            if(edit.size() > 0) params.put("edit_answers",
                    new JSONObject("{" + CommonUtils.joinWithComma(edit) + "}")
            );
            if(add.size() > 0) params.put("add_answers",
                    new JSONArray("[" + CommonUtils.joinWithComma(add) + "]")
            );
            if(delete.size() > 0) params.put("delete_answers",
                    new JSONArray("[" + CommonUtils.joinWithComma(delete) + "]")
            );
        } catch (JSONException ex){
            ex.printStackTrace();
        }

        AdminLog.logInfo("EDIT: " + CommonUtils.joinWithComma(edit));
        AdminLog.logInfo("ADD: " + CommonUtils.joinWithComma(add));
        AdminLog.logInfo("DELETE: " + CommonUtils.joinWithComma(delete));

        // Sent under the "edit_poll" tag, so onCloseRequested and addAnswerView can find it by
        // that tag.
        VkApi
                .pollsApi()
                .edit(params)
                .execute("edit_poll", pollCallback);
    }

    /**
     * The view fields below are assigned in onCreateView. progressDialog is also used by
     * pollCallback and addAnswerView.
     */
    EditText titleInput;
    ViewGroup answersLayout;
    SwitchCompat anonymousSwitch;
    TextView addAnswerButton;
    ProgressDialog progressDialog;
}
