/*
 * Implements a card-style search bar that expands into a panel of recent queries and extra views
 * over a dimming background, and can itself be revealed or hidden with an animation. show() and
 * hide() toggle the whole view and drive expand() and collapse(), which swap the hint label for
 * the edit field, fill or empty the content container and fire listener callbacks. Submitted text
 * comes from the keyboard search action or a tapped recent row, passes through submitQuery() and
 * reaches every registered listener. Up to three recent queries persist in default shared
 * preferences as one newline-joined string. Voice input returns through onActivityResult(), and
 * saveState()/restoreState() carry the text and showing flag across recreation.
 */
package com.vk.admin.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Needs an Activity as its context, because voice search, the delayed keyboard and both reveal
 * animations cast the context to Activity.
 */
public class SearchView extends FrameLayout {

    private ImageButton globalSearchButton;
    private ImageButton micButton;
    private ScrollView scrollView;
    /**
     * Set in initViews() and reused by addRecentView() for every recent row.
     */
    LayoutInflater inflater;

    /**
     * onOpen fires from expand(), onClose from every collapse(), onQuerySubmit only for non-empty
     * submissions, and onTextChanged2 for edits only while the view is showing.
     */
    public interface SearchViewListener {
        void onClose();

        void onQuerySubmit(String query);

        void onOpen();

        void onTextChanged2(CharSequence newText);
    }

    /**
     * Only listeners of this subtype get onShowStart/onHideStart, delivered at the start of show()
     * and hide(), before their animations begin.
     */
    public interface SearchViewAnimationListener extends SearchViewListener {
        void onHideStart();

        void onShowStart();
    }

    private EditText editText;
    /**
     * Created lazily by addListener() and null until then, so every dispatch checks for null
     * first.
     */
    private ArrayList<SearchViewListener> listeners;
    private String hint;
    /**
     * opened tracks the expanded panel set by expand()/collapse(); showing, set by show()/hide(),
     * tracks the visibility of the whole view.
     */
    private boolean opened = false;
    private boolean arrowLocked = false;
    /**
     * When set, the hint label mirrors each non-empty edit, so the collapsed bar shows the typed
     * text.
     */
    private boolean duplicateText = false;
    private ProgressBar progressBar;
    private TextView hintTextView;
    private ImageButton menuButton;
    /**
     * When set, the collapse after a submission is posted, with a 400 ms delay in menu mode and
     * none otherwise, instead of running at once.
     */
    private boolean openSearchInNewWindow = true;
    private CardView cardView;
    private View background;
    /**
     * When set, a background tap and any submitted query also hide() the whole view.
     */
    private boolean hideOnShadowTouch = false;
    private ViewGroup contentContainer;
    /**
     * Forces the recents panel to be built and torn down even outside menu mode.
     */
    private boolean showRecentsForce = false;

    private boolean dontDisplayShadow = false;
    /**
     * MODE_MENU enables recents, clears the field after submit and shows the menu icon; any other
     * value shows a back arrow and the global search button.
     */
    private int mode = MODE_MENU;
    private static final int MODE_MENU = 1;
    private boolean canCollapseOnBackPress = false;
    /**
     * Set by applyActionBarStyle(); it moves the reveal centre down by the status bar height.
     */
    private boolean statusBarInset = false;
    /**
     * Number of 48 dp icon slots between the right edge and the reveal centre used by show() and
     * hide().
     */
    private int iconsMultiplier = 0;
    private boolean showing = false;
    private View divider;

    /**
     * Splits the stored string on newlines, and no stored value gives an empty list. Arrays.asList
     * returns a fixed-size list, so a caller that changes it must copy it first, as saveRecent()
     * does.
     */
    private List<String> getRecentStrings() {
        List<String> list = new ArrayList<>();
        String arrayListString = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("search_recents", null);
        if(arrayListString != null) {
            list = Arrays.asList(arrayListString.split("\n"));
        }
        return list;
    }

    /**
     * Turns the mic button into a speech-recognition launcher. The result comes back with request
     * code 12, which onActivityResult() matches.
     */
    private void setupVoiceSearchClick() {
        micButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                    // Only one result is asked for, since only the first match is used.
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

                    ((Activity) context).startActivityForResult(intent, 12);
                } catch (Exception e) {
                    // A missing recognizer activity or a non-Activity context lands here and is
                    // only printed.
                    e.printStackTrace();
                }
            }
        });
    }

    public SearchView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * Assigned in every constructor before initViews(), which needs it.
     */
    private Context context;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public SearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }


    /**
     * Puts a new query at the front and keeps at most three by dropping the oldest: with [a, b, c]
     * stored, saving d gives [d, a, b, c] and then [d, a, b]. Blank input is ignored, and a query
     * that is already stored stays where it is and nothing is written.
     */
    private void saveRecent(String q) {
        if (q == null || q.trim().length() == 0) return;
        List<String> list = new ArrayList<>(getRecentStrings());
        if (!list.contains(q)) {
            list.add(0, q);
            if (list.size() > 3) {
                list.remove(list.size() - 1);
            }
            // commit() writes synchronously, so the next getRecentStrings() sees the new list.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("search_recents", TextUtils.join("\n", list)).commit();
        }
    }

    public CharSequence getCurrentEnteredText() {
        return editText.getText();
    }

    public EditText getEditText() {
        return this.editText;
    }

    public ImageButton getMenuButton() {
        return menuButton;
    }

    public String getQ() {
        return editText.getText().toString();
    }

    public void setArrowLocked(boolean locked) {
        this.arrowLocked = locked;
        menuButton.setImageResource(locked ? R.drawable.ic_action_bar_arrow_back_black_24dp : R.drawable.ic_action_bar_menu_black_24dp);
    }

    public void setCanCollapseOnBackPress(boolean canCollapseOnBackPress) {
        this.canCollapseOnBackPress = canCollapseOnBackPress;
    }

    public void setDontDisplayShadow(boolean dontDisplayShadow) {
        this.dontDisplayShadow = dontDisplayShadow;
    }

    public void setDuplicateText(boolean duplicateText) {
        this.duplicateText = duplicateText;
    }

    public void setGlobalButtonClickListener(OnClickListener onClickListener) {
        globalSearchButton.setOnClickListener(onClickListener);
    }

    public void setGlobalButtonIcon(int id) {
        globalSearchButton.setImageResource(id);
    }

    public void setGlobalSearchButtonVisible(boolean visible) {
        globalSearchButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setHideOnShadowTouch(boolean hideOnShadowTouch) {
        this.hideOnShadowTouch = hideOnShadowTouch;
    }

    /**
     * A null hint falls back to the search_shops_and_items string. The value is kept in hint so
     * the text watcher can restore it when the field empties.
     */
    public void setHint(String hint) {
        if (hint != null) {
            this.hint = hint;
            this.hintTextView.setText(hint);
            this.editText.setHint(hint);
        } else {
            String hintText = context.getResources().getString(R.string.search_shops_and_items);
            this.hint = hintText;
            this.hintTextView.setText(hintText);
            this.editText.setHint(hintText);
        }
    }

    public void setIconsMultiplier(int value) {
        this.iconsMultiplier = value;
    }

    public void setIsRefreshing(boolean b) {
        progressBar.setVisibility(b ? VISIBLE : GONE);
    }

    /**
     * Only the icons and the global button change here. Mode takes effect on the panel at the next
     * expand(), collapse() or submit.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == MODE_MENU) {
            menuButton.setImageResource(R.drawable.ic_action_bar_menu_black_24dp);
            globalSearchButton.setVisibility(GONE);
        } else {
            menuButton.setImageResource(R.drawable.ic_action_bar_arrow_back_black_24dp);
            globalSearchButton.setVisibility(VISIBLE);
        }
    }

    public void setOpenSearchInNewWindow(boolean openSearchInNewWindow) {
        this.openSearchInNewWindow = openSearchInNewWindow;
    }

    public void setShowRecentsForce(boolean force) {
        this.showRecentsForce = force;
    }

    /**
     * Passes through the text watcher, so the mic/clear button and listener calls update as they
     * do for typed input. The cursor is then moved to the end.
     */
    public void setText(String text) {
        hintTextView.setText(text);
        editText.setText(text);
        editText.setSelection(editText.getText().length());
    }



    /**
     * The mic button doubles as a clear button. This gives it back its voice role, and it runs
     * when the field empties and on every collapse.
     */
    private void resetMicButton() {
        micButton.setImageResource(R.drawable.ic_action_bar_mic_black_24dp);
        micButton.setContentDescription(getContext().getString(R.string.voice_search));
        setupVoiceSearchClick();
    }

    /**
     * Inflates search_view into this layout and wires the background, card and keyboard action. It
     * must run before any setter, since they all use the views found here.
     */
    private void initViews() {
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.search_view, this);
        this.hint = context.getResources().getString(R.string.search);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        CommonUtils.tintProgressBar(progressBar);
        cardView = (CardView) findViewById(R.id.card_view);
        background = findViewById(R.id.background);
        contentContainer = (ViewGroup) findViewById(R.id.content_container);
        menuButton = (ImageButton) findViewById(R.id.menu);
        micButton = (ImageButton) findViewById(R.id.mic);
        resetMicButton();
        divider = findViewById(R.id.divider);
        editText = (EditText) findViewById(R.id.edit_text);
        hintTextView = (TextView) findViewById(R.id.text_view);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        this.globalSearchButton = (ImageButton) findViewById(R.id.global_search);
        cardView.setUseCompatPadding(true);
        // The bar starts with the back arrow although mode defaults to menu, until setMode() or
        // setArrowLocked() changes the icon.
        menuButton.setImageResource(R.drawable.ic_action_bar_arrow_back_black_24dp);
        menuButton.setContentDescription(getContext().getString(R.string.close));
        background.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alpha is exactly 1 only after expand()'s fade-in has ended, so taps during the
                // fade do not collapse.
                if (background.getAlpha() == 1) {
                    collapse();
                }
                if (hideOnShadowTouch) {
                    hide();
                }
            }
        });

        cardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expand();
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed. Other actions return false so default
                // handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitQuery(true);
                    if (openSearchInNewWindow) {
                        // Even with no delay outside menu mode, the collapse is posted and runs
                        // after this callback returns.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                collapse();
                            }
                        }, mode == MODE_MENU ? 400 : 0);
                    } else {
                        collapse();
                    }
                    return true;
                }
                return false;
            }
        });

        // Kept in a field so restoreState() can detach and reattach the same watcher.
        editText.addTextChangedListener(textWatcher);

    }

    /**
     * Switches the mic button to clearing the field. Clearing fires the watcher, which calls
     * resetMicButton() to restore the voice role.
     */
    private void setupClearButton() {
        micButton.setImageResource(R.drawable.ic_action_bar_navigation_close_24dp);
        micButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                editText.getText().clear();
            }

        });
        micButton.setContentDescription(getContext().getString(R.string.clear));
    }

    public boolean isCanCollapseOnBackPress() {
        return canCollapseOnBackPress;
    }

    /**
     * Undoes expand(): the panel is torn down under the same mode test that built it, the shadow
     * fades out over 200 ms and then goes GONE, and the hint label replaces the field. It does not
     * check opened, so each call hides the keyboard and sends onClose again.
     */
    public void collapse() {
        if (mode == MODE_MENU || showRecentsForce) {
            onStateChanging();
            // Removing every child here keeps the next expand() from stacking duplicate recent
            // rows.
            contentContainer.removeAllViews();
            scrollView.setVisibility(GONE);
            divider.setVisibility(GONE);
        }
        background.animate().alpha(0).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                background.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        }).start();
        editText.setVisibility(GONE);
        hintTextView.setVisibility(VISIBLE);
        hideKeyboard();
        resetMicButton();
        if (listeners != null) {
            for (SearchViewListener listener : listeners) {
                listener.onClose();
            }
        }
        // Cleared last so that expand() can run again.
        opened = false;
    }

    /**
     * Does nothing while already open. Otherwise it builds the panel from extraViews and the
     * stored recents, fades in the shadow unless dontDisplayShadow is set, shows and focuses the
     * edit field, and notifies onOpen.
     */
    public void expand() {
        if (!opened) {
            if (mode == MODE_MENU || showRecentsForce) {
                onStateChanging();
                scrollView.setVisibility(VISIBLE);
                // The divider appears only when something is listed under it.
                if(extraViews.size() > 0) {
                    divider.setVisibility(VISIBLE);
                    for(View view: extraViews) {
                        contentContainer.addView(view);
                    }
                }
                List<String> recentStrings = getRecentStrings();
                if (recentStrings.size() > 0) {
                    divider.setVisibility(VISIBLE);
                    for (String s : recentStrings) {
                        addRecentView(s);
                    }
                }
            }
            if (!dontDisplayShadow) {
                background.setVisibility(VISIBLE);
                background.animate().alpha(1).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Pins alpha at exactly 1 so the background tap test matches.
                        background.setAlpha(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                }).setDuration(200).start();
            }
            editText.setVisibility(VISIBLE);
            hintTextView.setVisibility(GONE);
            editText.requestFocus();
            showing = true;
            // Text left from before means the mic button has to act as clear.
            if (editText.getText().length() > 0) {
                setupClearButton();
            }
            // The keyboard opens 300 ms later, and only if the view is still showing and the
            // activity is not finishing and is still the current one. A quick hide or a navigation
            // therefore does not pop it up.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = (Activity) getContext();
                    if (showing && !activity.isFinishing() && App.getCurrentActivity() == activity) {
                        CommonUtils.showKeyboard(editText, context);
                    }
                }
            }, 300);
            if (listeners != null) {
                for (SearchViewListener listener : listeners) {
                    listener.onOpen();
                }
            }
            opened = true;
        }
    }

    public void hideKeyboard() {
        CommonUtils.hideKeyboard(context, editText);
    }

    public void onStateChanging() {

    }

    private ArrayList<View> extraViews = new ArrayList<>();

    public void setContainer(RelativeLayout ll) {

    }

    /**
     * hide and show do nothing unless the check on ViewCompat.isAttachedToWindow(this) passes.
     */
    public void hide() {
        if (ViewCompat.isAttachedToWindow(this)) {
            // showing drops first, so the pending keyboard in expand() and text callbacks stop at
            // once.
            showing = false;
            if (listeners != null) {
                for (SearchViewListener s : listeners) {
                    if (s instanceof SearchViewAnimationListener) {
                        ((SearchViewAnimationListener) s).onHideStart();
                    }
                }
            }
            // Below API 21 there is no circular reveal, so a 200 ms fade is used instead; both
            // paths leave the view GONE.
            if (android.os.Build.VERSION.SDK_INT < 21) {
                this.animate().alpha(0).setDuration(200).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                }).start();
            } else {
                Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // The circle shrinks from the view's width to 0 around a point 24 dp from the
                // right edge, moved 48 dp further left per iconsMultiplier and down by the status
                // bar height when statusBarInset is set. For example, iconsMultiplier 2 puts the
                // centre 120 dp from the right.
                Animator anim = ViewAnimationUtils.createCircularReveal(this, size.x - CommonUtils.dpToPx(24.0F) - iconsMultiplier * CommonUtils.dpToPx(48.0F), CommonUtils.dpToPx(24.0F) + (statusBarInset ? CommonUtils.getStatusBarHeight() : 0), this.getWidth(), 0);
                anim.setDuration(400);
                anim.setInterpolator(new DecelerateInterpolator(2));
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        setVisibility(View.GONE);
                    }
                });
                anim.start();
            }
            // Collapse runs right away, while the hide animation is still playing.
            collapse();
        }
    }

    public boolean isOpen() {
        return opened;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Assumes the card has RelativeLayout params, or the cast throws.
     */
    public void resetMargins() {
        ((RelativeLayout.LayoutParams) cardView.getLayoutParams()).setMargins(0, 0, 0, 0);
    }

    /**
     * Makes the bar sit flush as an action bar under the status bar. On API 21+ it adds 3 dp
     * elevation, pulls the view 3 dp left and pads the card top by the status bar height. The card
     * height becomes status bar plus the theme's actionBarSize, so a 63 px status bar and a 147 px
     * action bar give 210 px. Below API 21 the status bar part stays 0.
     */
    public void applyActionBarStyle() {
        statusBarInset = true;
        cardView.setBackgroundColor(Color.WHITE);
        int statusBarHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardView.setElevation(CommonUtils.dpToPx(3.0F));
            ((RelativeLayout.LayoutParams) getLayoutParams()).setMargins(-CommonUtils.dpToPx(3.0F), 0, 0, 0);
            statusBarHeight = CommonUtils.getStatusBarHeight();
            cardView.setContentPadding(cardView.getContentPaddingLeft(),
                    statusBarHeight,
                    cardView.getContentPaddingRight(),
                    cardView.getContentPaddingBottom());
        }
        TypedValue tv = new TypedValue();

        // If the theme has no actionBarSize, the card keeps its layout height.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            AdminLog.logError("Action bar height: " + String.valueOf(tv.data));
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, this.getResources().getDisplayMetrics());
            int heightSearchView = statusBarHeight + actionBarHeight;
            ((RelativeLayout.LayoutParams) cardView.getLayoutParams()).height = heightSearchView;
            cardView.requestLayout();
        }
    }

    /**
     * Mirrors hide(). When attached, it marks showing, notifies onShowStart, reveals the view and
     * only calls expand() after the animation ends, so the panel and keyboard follow the
     * animation.
     */
    public void show() {
        if (ViewCompat.isAttachedToWindow(this)) {
            this.showing = true;
            if (listeners != null) {
                for (SearchViewListener s : listeners) {
                    if (s instanceof SearchViewAnimationListener) {
                        ((SearchViewAnimationListener) s).onShowStart();
                    }
                }
            }
            if (Build.VERSION.SDK_INT < 21) {
                // Alpha is set to 0 before VISIBLE so the view does not flash at full opacity.
                this.setAlpha(0);
                this.setVisibility(View.VISIBLE);
                this.animate().alpha(1).setDuration(200).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setAlpha(1);
                        expand();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                }).start();
            } else {
                Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // The radius grows from 0 to the screen width, or 56 dp if that is larger, around
                // the same centre that hide() uses.
                Animator anim = ViewAnimationUtils.createCircularReveal(this, size.x - CommonUtils.dpToPx(24.0F) - iconsMultiplier * CommonUtils.dpToPx(48.0F), CommonUtils.dpToPx(24.0F) + (statusBarInset ? CommonUtils.getStatusBarHeight() : 0), 0, Math.max(size.x, CommonUtils.dpToPx(56.0F)));
                anim.setDuration(400);
                anim.setInterpolator(new DecelerateInterpolator(2));
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        expand();
                    }
                });
                // Made visible before the animation starts so the reveal is drawn.
                this.setVisibility(View.VISIBLE);
                anim.start();
            }
        }
    }

    /**
     * Adds one recent row to the content container. Tapping it fills the field and submits with
     * fromAction false, so the query is not saved again, and then collapses like the keyboard
     * action does.
     */
    private void addRecentView(final String str) {
        // No parent at inflation, so the row's layout params come from addView().
        View view = inflater.inflate(R.layout.search_recent_view, null);
        ((TextView) view.findViewById(R.id.text_view)).setText(str);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText(str);
                submitQuery(false);
                if (openSearchInNewWindow) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            collapse();
                        }
                    }, mode == MODE_MENU ? 400 : 0);
                } else {
                    collapse();
                }
            }
        });
        contentContainer.addView(view);
    }

    // ------------------------------- listeners -----------------------

    public void addListener(SearchViewListener listener) {
        // Duplicates are not checked, so a listener added twice fires twice.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    // --------------------------------activity results-------------------

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 12 is the request code set in setupVoiceSearchClick(); any other code is ignored.
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    ArrayList<String> firstMatches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (firstMatches.size() > 0) {
                        // A first match containing "search" is dropped. Any other match replaces
                        // the field text through setText(), which fires the text watcher.
                        if (!firstMatches.get(0).contains("search")) {
                            setText(firstMatches.get(0));
                        }
                    }
                } catch (Exception ex) {
                    // A missing result list raises here and is only printed.
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * The keys must match those read by restoreState().
     */
    public void saveState(Bundle bundle) {
        AdminLog.logInfo("SearchView: onSaveInstanceState");
        bundle.putBoolean("search_view_is_showing", showing);
        bundle.putString("search_view_text", getCurrentEnteredText().toString());
    }

    /**
     * A null bundle does nothing, and the rest is posted so it runs after the current call
     * returns. The watcher is detached while the text is set, so listeners get the text by hand
     * only after show() marks the view showing. Each listener's exception is caught so the others
     * still get the text.
     */
    public void restoreState(final Bundle bundle) {
        AdminLog.logInfo("SearchView: onRestoreInstanceState");
        if (bundle == null) {
            return;
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                String text = bundle.getString("search_view_text");
                // restore the text without notifying the text watcher
                editText.removeTextChangedListener(textWatcher);
                setText(text);
                editText.addTextChangedListener(textWatcher);
                if (bundle.getBoolean("search_view_is_showing")) {
                    show();
                    if (listeners != null && text != null) {
                        for (SearchViewListener listener : listeners) {
                            try {
                                listener.onTextChanged2(text);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Empty text does nothing. The query is read before menu mode clears the field, and that clear
     * fires the watcher, which resets the mic button and hint. Only keyboard submits (fromAction)
     * are saved to recents, and only in modes that show them.
     */
    private void submitQuery(boolean fromAction) {
        final String query = editText.getText().toString();
        if (query.length() > 0) {
            if (mode == MODE_MENU) {
                editText.getText().clear();
            }
            if (fromAction && (mode == MODE_MENU || showRecentsForce)) {
                saveRecent(query);
            }
            if (listeners != null) {
                for (SearchViewListener l : listeners) {
                    l.onQuerySubmit(query);
                }
            }
            // With hideOnShadowTouch set, a submit also hides the whole view.
            if (hideOnShadowTouch) {
                hide();
            }
            if(mode == MODE_MENU) {

            } else {

            }
        }
    }

    /**
     * Keeps the mic/clear button and the hint label in step with the field. Edits reach listeners
     * only while showing, so setText() on a hidden view stays silent.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Non-empty text hides the hint label and turns the mic into clear; empty text brings
            // back the mic and the stored hint.
            if (s.length() > 0) {
                if (SearchView.this.duplicateText) {
                    hintTextView.setText(s.toString());
                }
                setupClearButton();
                hintTextView.setVisibility(GONE);
            } else {
                resetMicButton();
                hintTextView.setText(hint);
                hintTextView.setVisibility(VISIBLE);
            }
            if (listeners != null && showing) {
                for (SearchViewListener listener : listeners) {
                    listener.onTextChanged2(s);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
