/*
 * Displays a poll with its question, type, total votes and one PollAnswerView per answer, and lets
 * the user vote, revoke a vote or toggle the results. setPoll is the single render path: it
 * decides whether results show, sets the button label, and reuses, adds or hides answer rows to
 * match the answers. vote sends a voteUnvote request; on success it copies the returned poll data
 * into the current Poll and renders again. A tap on an answer opens its voter list in
 * WrapperActivity unless the poll is anonymous. setPoll must have set poll before any button is
 * tapped.
 */
package com.vk.admin.views;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.d.t.poll.Poll;
import com.vk.admin.d.t.poll.PollAnswer;
import com.vk.admin.utils.CommonUtils;

public class PollView extends FrameLayout {

    private Context context;
    private MyTextView titleView, subtitleView;
    private ViewGroup answersLayout;
    private AppCompatButton unvoteButton;
    private ImageView imageView;

    private Poll poll;
    /**
     * True when answer rows show results instead of vote buttons.
     */
    private boolean showResults = false;

    public PollView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public PollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {

        LayoutInflater.from(context).inflate(R.layout.poll_view, this);

        titleView = (MyTextView) findViewById(R.id.title);
        subtitleView = (MyTextView) findViewById(R.id.subtitle);
        answersLayout = (ViewGroup) findViewById(R.id.answers_layout);
        unvoteButton = (AppCompatButton) findViewById(R.id.unvote);
        imageView = (ImageView) findViewById(R.id.image);

        CommonUtils.styleButton(unvoteButton, 0);

        unvoteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a recorded vote the button revokes it, which hides results on success.
                // Without a vote it only toggles results locally and sends no request.
                if (poll.getAnswerId() != 0) {
                    vote(poll.getAnswerId(), false);
                } else {
                    showResults = !showResults;
                    // update data
                    setPoll(poll);
                }

            }
        });

    }

    /**
     * voting sends vote as 1 or 0. answer_id is the chosen answer when voting and the current
     * answer when revoking.
     */
    private void vote(long answer_id, boolean voting) {
        final boolean vote = voting;

        RequestParams params = new RequestParams();
        params.put("owner_id", poll.getOwnerId());
        params.put("poll_id", poll.getId());
        params.put("answer_id", answer_id);
        // is_board is sent as 1 when the poll reports itself closed.
        params.put("is_board", poll.isClosed() ? 1 : 0);
        params.put("vote", voting ? 1 : 0);

        VkApi.executeApi().voteUnvote(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(ApiResponse result) {

                // update data
                Poll newPoll = Poll.fromAttachment(result);
                // Fields are copied into the existing Poll instead of replacing it, so its id,
                // owner and closed flag stay. setPoll then sees the same id and keeps the
                // showResults value set below.
                poll.setVotes(newPoll.getVotes());
                poll.setAnswerId(newPoll.getAnswerId());
                poll.setAnonymous(newPoll.isAnonymous());
                poll.setAnswers(newPoll.getAnswers());
                poll.setQuestion(newPoll.getQuestion());

                // After voting the results show; after revoking they hide.
                showResults = vote;

                setPoll(poll);

            }

            @Override
            public void onApiFailure(ApiError error) {

            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {

            }
        });
    }

    public void setPoll(Poll poll) {

        if (poll == null) return;

        // The poll passed in is always kept. showResults is reset only when a different poll
        // arrives; rebinding the same poll keeps the user's show or hide choice.
        if (this.poll == null || this.poll.getId() != poll.getId()) {
            showResults = poll.getAnswerId() != 0;
        }
        this.poll = poll;

        // A recorded vote gives the change-decision label; otherwise the label follows
        // showResults.
        if (this.poll.getAnswerId() != 0) {
            unvoteButton.setText(context.getString(R.string.change_decision));
        } else if (showResults) {
            unvoteButton.setText(context.getString(R.string.hide_results));
        } else {
            unvoteButton.setText(context.getString(R.string.show_results));
        }

        // For closed polls the image is hidden and the main block gets 16 dp top and right
        // padding.
        if (this.poll.isClosed()) {
            imageView.setVisibility(GONE);
            findViewById(R.id.main).setPadding(0, CommonUtils.dpToPx(16.0F), CommonUtils.dpToPx(16.0F), 0);
        }

        titleView.setText(poll.getQuestion());
        String pollName = poll.isAnonymous() ? context.getString(R.string.anonymPoll) + ", " : context.getString(R.string.publicPoll) + ", ";
        subtitleView.setText(pollName + String.format(context.getString(R.string.people_voted), poll.getVotes()));

        // Rows are reused by index, and a new row is created only when the layout has i or fewer
        // children. With 2 children and 4 answers, rows 2 and 3 are new. Every child must be a
        // PollAnswerView for the cast.
        for (int i = 0; i < poll.getAnswers().size(); i++) {
            final PollAnswer answer = poll.getAnswers().get(i);
            PollAnswerView pollAnswerView;
            if (answersLayout.getChildCount() - 1 < i) {
                pollAnswerView = new PollAnswerView(context);
                answersLayout.addView(pollAnswerView);
            } else {
                pollAnswerView = (PollAnswerView) answersLayout.getChildAt(i);
            }

            pollAnswerView.bind(answer, showResults, poll.getAnswerId() == answer.getId());
            pollAnswerView.setVisibility(VISIBLE);
            // A listener is set on every render so the row's callbacks reach this view's vote and
            // openVoters.
            pollAnswerView.setListener(new PollAnswerView.OnAnswerActionListener() {
                @Override
                public void onVote(long answerId) {
                    vote(answerId, true);
                }

                @Override
                public void onShowVoters(long answerId, String title) {
                    openVoters(answerId, title);
                }
            });
        }

        // Surplus rows from a poll with more answers are hidden, not removed, so they can be
        // reused; 5 rows and 3 answers hide rows 3 and 4.
        if (answersLayout.getChildCount() > poll.getAnswers().size()) {
            for (int i = poll.getAnswers().size(); i < answersLayout.getChildCount(); i++) {
                answersLayout.getChildAt(i).setVisibility(GONE);
            }
        }

    }

    private void openVoters(long answerId, String title) {
        // Anonymous polls open no voter list.
        if (poll.isAnonymous()) return;

        Intent intent = new Intent(context, WrapperActivity.class);
        intent.putExtra("fragment_id", 14);
        intent.putExtra("mode", 5);
        // The answer id is narrowed to int for this extra, while the owner and poll ids go as
        // longs.
        intent.putExtra("id", (int) answerId);
        intent.putExtra("title", title);
        intent.putExtra("long_id1", poll.getOwnerId());
        intent.putExtra("long_id2", poll.getId());
        intent.putExtra("boolean_1", poll.isClosed());
        context.startActivity(intent);
    }

}
