/*
 * Edits or creates a message template for the current group. The screen has a title field, a text
 * field, a remaining-character counter, and a row of placeholder buttons shown only while the
 * keyboard is up. When the arguments carry a template, its values fill the inputs and saving calls
 * editTemplate; without one, saving calls addTemplate. A successful save sets the template (plus
 * its position when editing) as the activity result and finishes the activity. Validation runs
 * before any request, and API failures show a toast.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.TemplatesActivity;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.ApiResult;
import com.vk.admin.model.MessageTemplate;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.KeyboardHelper;

public class TemplateEditorFragment extends BaseFragment {

    /**
     * Read once, when the fragment is constructed, from the account's current group.
     */
    private long groupId = AccountManager.getCurrentGroupId();
    private MessageTemplate template;
    /**
     * List position from the arguments; it is handed back unchanged in the edit result so the
     * caller can replace that entry.
     */
    private int position;

    private EditText titleInput;
    private EditText textInput;
    private HorizontalScrollView buttonsScrollView;
    private TextView lengthCounter;

    @Override
    public void onLoadingChanged(boolean loading) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The keyboard is shown for the title after a 500 ms delay through a main-thread Handler
        // rather than at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.showKeyboard(titleInput, getActivity());
            }
        }, 500);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_template_editor, container, false);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((BaseActivity) getActivity()).setToolbar(toolbar);
        CommonUtils.styleToolbarOfView(rootView, this);
        titleInput = (EditText) rootView.findViewById(R.id.title);
        textInput = (EditText) rootView.findViewById(R.id.text);
        buttonsScrollView = (HorizontalScrollView) rootView.findViewById(R.id.buttons_scroll_view);
        lengthCounter = (TextView) rootView.findViewById(R.id.length_counter);

        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows characters left out of 1000. For example, 940 typed characters show 60.
                lengthCounter.setText(String.valueOf(1000 - charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        if (getArguments() != null) {
            template = getArguments().getParcelable("template");
            position = getArguments().getInt("position");
            if (template != null) {
                toolbar.setTitle(R.string.edit_template_window_title);
                // Only on a fresh start: after recreation the EditTexts restore the user's own
                // edits, which would otherwise be overwritten by the template's values.
                if (savedInstanceState == null) {
                    titleInput.setText(template.getName());
                    textInput.setText(template.getText());
                }
            } else {
                toolbar.setTitle(R.string.add_template_window_title);
            }
        }

        // Tapping the area around the text field focuses it and raises the keyboard.
        rootView.findViewById(R.id.fake_edit_text_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textInput.requestFocus();
                CommonUtils.showKeyboard(textInput, getActivity());
            }
        });


        inflateToolbarMenu(R.menu.done_black);
        ViewGroup llPairs = (ViewGroup) rootView.findViewById(R.id.buttons_layout);
        // In each pair, element 1 is the button caption and element 0 is the text inserted into
        // the template body.
        for (final String[] pair : TemplatesActivity.placeholderPairs) {
            addTemplateButton(inflater, llPairs, pair);
        }
        ((BaseActivity) getActivity()).setKeyboardListener(new KeyboardHelper.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                buttonsScrollView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onKeyboardHidden() {
                buttonsScrollView.setVisibility(View.GONE);
            }
        });
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done)
            saveTemplate();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Inserts the placeholder at the start of the current selection and moves the cursor just past
     * it, capped at 1000. For example, cursor 10 and a 6-character placeholder give 16.
     */
    private void addTemplateButton(LayoutInflater inflater, ViewGroup addTo, final String[] pair) {
        ViewGroup button = (ViewGroup) inflater.inflate(R.layout.template_button, null);
        ((TextView) button.getChildAt(0)).setText(pair[1]);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int textCursor = textInput.getSelectionStart();
                textInput.getText().insert(textCursor, pair[0]);
                textCursor += pair[0].length();
                if (textCursor > 1000) textCursor = 1000;
                textInput.setSelection(textCursor);
                textInput.requestFocus();
                CommonUtils.showKeyboard(textInput, getActivity());
            }
        });
        addTo.addView(button);
    }

    /**
     * Requires a title of at least 2 characters and a text of at least 5 characters. Only the
     * first failing field gets an error.
     */
    private boolean validateFields() {
        String title = titleInput.getText().toString();
        String text = textInput.getText().toString();
        if (title.length() < 2) {
            titleInput.setError(getString(R.string.too_short_template_name_error));
            return false;
        }
        if (text.length() < 5) {
            textInput.setError(getString(R.string.too_short_template_text_error));
            return false;
        }
        return true;
    }

    private void saveTemplate() {
        if (!validateFields()) return;
        final String title = titleInput.getText().toString();
        final String text = textInput.getText().toString();
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        params.put("name", title);
        // Line breaks are sent as <br>, but the template returned to the caller keeps the raw text
        // with newlines.
        params.put("text", text.replace("\n", "<br>"));

        if (template != null) {
            params.put("template_id", template.getId());
            VkApi.messagesApi().editTemplate(params).execute(new ApiCallback2() {
                @Override
                public void onResult(ApiResponse response) {
                    // The edited template object is updated in place and returned with its
                    // original position as RESULT_OK.
                    if (template != null) {
                        template.setName(title);
                        template.setText(text);
                        Intent intent = new Intent();
                        intent.putExtra("template", template);
                        intent.putExtra("position", position);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                }

                @Override
                public void onApiFailure(ApiError error) {
                    // Error code 103 shows the templates-limit message; every other API error
                    // shows a generic one. The application context is used, so the toast does not
                    // depend on this fragment's activity.
                    if (error.getCode() == 103) {
                        Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.templates_limit_reached_error), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onNetworkFailure(CaptchaDialog captcha) {

                }

                @Override
                public void onStart() {

                }
            });
        } else {
            VkApi.messagesApi().addTemplate(params).execute(new ApiCallback2() {
                @Override
                public void onResult(ApiResponse response) {
                    // The response body is parsed as the new template's numeric id, and no
                    // position is returned because the template is new.
                    ApiResult result = ApiResult.fromHolder(response);
                    MessageTemplate newTemplate = new MessageTemplate();
                    newTemplate.setName(title);
                    newTemplate.setText(text);
                    newTemplate.setId(Long.parseLong(result.getResponse()));
                    Intent intent = new Intent();
                    intent.putExtra("template", newTemplate);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }

                @Override
                public void onApiFailure(ApiError error) {
                    if (error.getCode() == 103) {
                        Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.templates_limit_reached_error), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onNetworkFailure(CaptchaDialog captcha) {

                }

                @Override
                public void onStart() {

                }
            });
        }
    }

    /**
     * Closing is always allowed; unsaved input is discarded without a prompt.
     */
    @Override
    public boolean onCloseRequested() {
        return true;
    }

}
