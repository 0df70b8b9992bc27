/*
 * Shows one poll answer in one of two modes: a vote button labeled with the answer text, or
 * results with the title, vote count, percentage and a progress bar. bind fills both modes from a
 * PollAnswer, picks one by showResults, and bolds the title when the user chose this answer. User
 * actions go to an OnAnswerActionListener. The click handlers read the listener field at click
 * time, so setListener may be called after bind.
 */
package com.vk.admin.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.vk.admin.R;
import com.vk.admin.d.t.poll.PollAnswer;
import com.vk.admin.utils.CommonUtils;

public class PollAnswerView extends FrameLayout {

    private Context context;
    private OnAnswerActionListener listener;
    private AppCompatButton voteButton;
    private MyTextView titleView, subtitleView, percentView;
    private ProgressBar progressBar;

    public PollAnswerView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PollAnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public PollAnswerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public void setListener(OnAnswerActionListener listener) {
        this.listener = listener;
    }

    public void bind(final PollAnswer answer, boolean showResults, boolean answerVoted) {

        // The rate is cast to int for the bar while the text keeps the full value; if the rate
        // were 42.7 the bar would show 42 and the text "42.7%".
        progressBar.setProgress((int) answer.getRate());
        titleView.setText(answer.getText());
        // people_voted is a format string that takes the vote count.
        subtitleView.setText(String.format(context.getString(R.string.people_voted), answer.getVotes()));
        percentView.setText(String.valueOf(answer.getRate()) + "%");
        voteButton.setText(answer.getText());

        if (answerVoted) {
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            titleView.setTypeface(Typeface.DEFAULT);
        }

        if (showResults) {
            voteButton.setVisibility(GONE);

            titleView.setVisibility(VISIBLE);
            subtitleView.setVisibility(VISIBLE);
            progressBar.setVisibility(VISIBLE);
            percentView.setVisibility(VISIBLE);
        } else {
            voteButton.setVisibility(VISIBLE);

            titleView.setVisibility(GONE);
            subtitleView.setVisibility(GONE);
            progressBar.setVisibility(GONE);
            percentView.setVisibility(GONE);

            // The vote handler is attached only in voting mode; in results mode the button is
            // gone.
            voteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onVote(answer.getId());
                    }

                }
            });
        }

        // Tapping the whole row asks for the voters only when the answer has at least one vote, in
        // either mode.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answer.getVotes() > 0 && listener != null) {
                    listener.onShowVoters(answer.getId(), answer.getText());
                }
            }
        });

    }

    private void init() {

        LayoutInflater.from(context).inflate(R.layout.poll_answer_view, this);

        voteButton = (AppCompatButton) findViewById(R.id.button);
        titleView = (MyTextView) findViewById(R.id.title);
        subtitleView = (MyTextView) findViewById(R.id.subtitle);
        percentView = (MyTextView) findViewById(R.id.percent);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        CommonUtils.styleButton(voteButton, 2);
        CommonUtils.tintProgressBar(progressBar);

    }

    /**
     * Both callbacks receive the answer id; onShowVoters also gets the answer text, for use as a
     * title.
     */
    public interface OnAnswerActionListener {
        void onVote(long answerId);
        void onShowVoters(long answerId, String title);
    }

}
