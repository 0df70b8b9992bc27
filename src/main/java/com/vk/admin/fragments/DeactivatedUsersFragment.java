/*
 * Runs and shows a scan of a group's members for deactivated accounts, then lets the user remove
 * them. The scan is done by the DeactivatedUsersLoader obtained for the group id, and its listener
 * feeds progress, an early found count and completion back into the views built in onCreateView.
 * The floating button starts, pauses or restarts the scan according to the loader's progress and
 * loading state. showResults and updateActionButton read the loader directly, so they can be
 * called whenever the loader holds results, and the listener is detached when the screen closes.
 */
package com.vk.admin.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DeactivatedUsersLoader;
import com.vk.admin.utils.DialogUtils;

public class DeactivatedUsersFragment extends BaseFragment {
    private TextView percentText;
    private TextView foundText;
    private TextView noteText;
    private ProgressBar progressBar;
    private TextView membersText;
    private TextView completeText;
    private FloatingActionButton fab;
    private ViewGroup counterView;
    private ViewGroup nextStepsView;
    private AppCompatButton deleteButton;
    private AppCompatRadioButton radioDeletedOnly;
    private AppCompatRadioButton radioAll;
    /**
     * Loader for the current group; it is replaced by a freshly requested one when a finished scan
     * is restarted.
     */
    DeactivatedUsersLoader scanner;
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private long groupId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.deactivated_users_scanner_fragment, container, false);
        ((BaseActivity) getActivity()).setToolbar((Toolbar) rootView.findViewById(R.id.toolbar));
        CommonUtils.styleToolbarOfView(rootView, this);
        toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
        percentText = (TextView)rootView.findViewById(R.id.percent);
        foundText = (TextView)rootView.findViewById(R.id.found);
        completeText = (TextView)rootView.findViewById(R.id.scan_complete);
        nextStepsView = (ViewGroup)rootView.findViewById(R.id.next_steps);
        deleteButton = (AppCompatButton)rootView.findViewById(R.id.delete_button);
        CommonUtils.styleButton(deleteButton, 2);
        radioDeletedOnly = (AppCompatRadioButton)rootView.findViewById(R.id.radio_deleted_only);
        CommonUtils.tintRadioButton(radioDeletedOnly);
        radioAll = (AppCompatRadioButton)rootView.findViewById(R.id.radio_all);
        CommonUtils.tintRadioButton(radioAll);
        noteText = (TextView)rootView.findViewById(R.id.note);
        membersText = (TextView)rootView.findViewById(R.id.deactivated_members);
        counterView = (ViewGroup)rootView.findViewById(R.id.counter);
        fab = (FloatingActionButton)rootView.findViewById(R.id.button);
        CommonUtils.tintFab(fab);
        CommonUtils.tintProgressBar(progressBar);

        if (getArguments() != null) {
            groupId = getArguments().getLong("group_id");
        }

        // The loader for this group may already be running or finished from an earlier view, so
        // the UI is rebuilt from its state: a running scan is re-joined with rescan false, a
        // finished one (progress 100) is shown at once, and otherwise only the note is shown.
        scanner = DeactivatedUsersLoader.getForGroup(groupId, false);
        if (scanner.isLoading()) {
            startScan(false);
        } else if (scanner.getProgress() == 100) {
            showResults();
        } else {
            noteText.setVisibility(View.VISIBLE);
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showConfirmDialogById(getActivity(), R.string.remove_disabled_users_confirm, R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion is started and the activity is finished straight away, so the
                        // screen does not wait for the removal to complete.
                        deleteUsers();
                        getActivity().finish();
                    }
                });
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases: a finished scan asks for a new loader with the flag true and
                // rescans, an idle unfinished one starts, and a running one calls reset and shows
                // the next steps for what was found so far.
                if (scanner.getProgress() == 100) {
                    scanner = DeactivatedUsersLoader.getForGroup(groupId, true);
                    startScan(true);
                } else if (!scanner.isLoading()) {
                    startScan(true);
                } else {
                    nextStepsView.setVisibility(View.VISIBLE);
                    scanner.reset();
                }
                // The icon has to follow the new state: refresh at 100, pause while loading, play
                // otherwise.
                updateActionButton();
            }
        });
        toolbar.setTitle(getString(R.string.deactivated_users));
        return rootView;
    }

    private void startScan(boolean rescan) {
        noteText.setVisibility(View.GONE);
        nextStepsView.setVisibility(View.GONE);
        membersText.setText(App.getInstance().getString(R.string.deactivated_users));
        completeText.setVisibility(View.GONE);
        percentText.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.VISIBLE);
        counterView.setVisibility(View.VISIBLE);
        // The listener is passed to the loader, so progress callbacks write into this fragment's
        // views until onCloseRequested detaches it.
        scanner.start(new DeactivatedUsersLoader.LoaderListener() {
            @Override
            public void onProgress(int progress) {
                try {
                    // A negative progress value switches the bar to indeterminate instead of
                    // showing a percentage.
                    if (progress >= 0) {
                        percentText.setText(String.valueOf(progress) + "%");
                        progressBar.setProgress(progress);
                        progressBar.setIndeterminate(false);
                    } else {
                        progressBar.setIndeterminate(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                showResults();
            }

            @Override
            public void onPrepare() {
                try {
                    // Shows the number of matches collected so far before the final results
                    // arrive; failures are only logged.
                    foundText.setText(String.valueOf(scanner.getUsers().getBannedUsers().getItems().size()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, rescan);
    }

    private void deleteUsers() {
        // When "all" is checked, true is passed; otherwise false selects the deleted-only option.
        scanner.removeDeactivated(getActivity(), radioAll.isChecked());
    }

    private void showResults() {
        progressBar.setVisibility(View.GONE);
        completeText.setVisibility(View.VISIBLE);
        membersText.setVisibility(View.VISIBLE);
        counterView.setVisibility(View.VISIBLE);
        percentText.setVisibility(View.GONE);
        noteText.setVisibility(View.GONE);
        nextStepsView.setVisibility(View.VISIBLE);

        String found = App.getInstance().getString(R.string.deactivated_users_found);
        foundText.setText(String.valueOf(scanner.getUsers().getBannedUsers().getItems().size()));
        // The share is integer percent of the total member count, truncated: 30 found of 120
        // members gives 30*100/120 = 25, and 7 of 30 gives 23.
        if (scanner.getUsers().getBannedUsers().getItems().size() > 0) {
            found += "<br/><b>" + String.valueOf((scanner.getUsers().getBannedUsers().getItems().size() * 100) / (scanner.getUsers().getTotalCount())) + "%</b> " + App.getInstance().getString(R.string.of_all_members) + "<br/><br/>";
        }

        if (scanner.getBannedCount() > 0) {
            found += "<b>" + String.valueOf(scanner.getBannedCount()) + "</b> " + App.getInstance().getString(R.string.banned_blocked_users) + "<br/>";
        }
        if (scanner.getDeletedCount() > 0) {
            found += "<b>" + String.valueOf(scanner.getDeletedCount()) + "</b> " + App.getInstance().getString(R.string.deleted_blocked_users) + "<br/>";
        }
        found += "<br/>";
        // The text is built as HTML so the counts can be bold and broken onto lines.
        membersText.setText(Html.fromHtml(found));

        updateActionButton();
    }

    private void updateActionButton() {
        if (scanner.getProgress() == 100) {
            fab.setImageResource(R.drawable.ic_refresh_white_24dp);
        } else {
            fab.setImageResource(scanner.isLoading() ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp);
        }
    }

    @Override
    public boolean onCloseRequested() {
        // Stops the loader from calling back into views that are about to go away, then reports
        // true.
        scanner.detachListener();
        return true;
    }

    @Override
    public void onLoadingChanged(boolean loading) {

    }
}
