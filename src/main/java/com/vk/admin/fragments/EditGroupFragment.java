/*
 * Shows an editable form for one community's settings, keeps every edit in a single GroupInfo
 * object and sends that object back through the groups edit request. onCreateView reads the group
 * id from the arguments. It takes the settings from ItemCache under "group_settings_<id>", or
 * fetches them with loadGroupSettings, and populateViews then fills the widgets and reveals the
 * scroll view. Each text watcher, switch, radio button, spinner, date picker and clear button
 * writes straight into groupSettings, so saveGroup reads the form from that object rather than
 * from the widgets. The done menu item runs saveGroup, which validates, sends the request and on
 * success renames the group in AccountManager and finishes the activity. onCloseRequested drops
 * the cached settings, so the next opening fetches them again.
 */
package com.vk.admin.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.AccountManager;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.OperationResult;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.data.model.group.GroupCategory;
import com.vk.admin.ads.details.GroupInfo;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EditGroupFragment extends BaseFragment {

    /**
     * Holds the open, closed and private radio buttons; populateViews hides it for both "event"
     * and "page" types, so only other group types pick an access level here.
     */
    private ViewGroup groupTypeLayout;
    private AppCompatRadioButton openRadio;
    private AppCompatRadioButton closedRadio;
    private AppCompatRadioButton privateGroupRadio;
    private AppCompatSpinner ageLimitsSpinner;
    private EditText nameField;
    private EditText descriptionField;
    private EditText shortAddressField;
    private EditText websiteField;
    /**
     * The one mutable settings object shared by every listener, populateViews and saveGroup; it is
     * null until the cache lookup or loadGroupSettings fills it, which is why most listeners check
     * it first.
     */
    private GroupInfo groupSettings;
    private EditText obsFilterWordsField;
    private TextView publicDateView;
    private TextView eventStartDateView;
    private TextView eventFinishDateView;
    private ScrollView scrollView;
    private ProgressBar progressBar;

    private EditText emailField;
    private EditText phoneField;
    private SwitchCompat obsFilterSwitch;
    private SwitchCompat obsWordsFilterSwitch;
    private ViewGroup obsEditTextLayout;
    private ViewGroup eventLayout;
    private ViewGroup publicLayout;
    private AppCompatSpinner publicCategorySpinner;
    private AppCompatSpinner publicSubcategorySpinner;
    private ViewGroup categoriesLayout;
    /**
     * Hidden together with privateGroupRadio for events, so an event can only be shown as open or
     * closed.
     */
    private TextView privateGroupSummary;

    /**
     * Stays 0 when the fragment has no arguments, and the cache key then becomes
     * "group_settings_0".
     */
    private long groupId=0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every widget, loads or reuses the settings and only then attaches the listeners
        // that copy edits into groupSettings. With a cached object, populateViews runs before
        // those listeners exist, so its setText and setChecked calls do not echo back. With a
        // fresh load, populateViews runs later and the watchers write the same values back into
        // groupSettings.
        View view = inflater.inflate(R.layout.edit_group_layout, container, false);
        ((BaseActivity) getActivity()).setToolbar((Toolbar) view.findViewById(R.id.toolbar));
        CommonUtils.styleToolbarOfView(view, this);
        toolbar = ((Toolbar) view.findViewById(R.id.toolbar));
        toolbar.setTitle(R.string.edit_group);

        // The caller passes the community id as a long under "group_id"; everything else,
        // including the cache key and the edit request, uses this value.
        if(getArguments()!=null){
            groupId = getArguments().getLong("group_id");
        }
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        publicCategorySpinner = (AppCompatSpinner) view.findViewById(R.id.public_category_spinner);
        publicSubcategorySpinner = (AppCompatSpinner) view.findViewById(R.id.public_subcategory_spinner);
        eventStartDateView =(TextView) view.findViewById(R.id.event_start_date);
        eventFinishDateView =(TextView) view.findViewById(R.id.event_finish_date);
        publicDateView = (TextView) view.findViewById(R.id.public_date);
        emailField = (EditText) view.findViewById(R.id.email);
        eventLayout = (ViewGroup) view.findViewById(R.id.event_layout);
        publicLayout = (ViewGroup) view.findViewById(R.id.public_layout);
        categoriesLayout = (ViewGroup) view.findViewById(R.id.categories_layout);
        obsFilterSwitch = (SwitchCompat) view.findViewById(R.id.obs_filter);
        progressBar =(ProgressBar) view.findViewById(R.id.progress_bar);
        CommonUtils.tintProgressBar(progressBar);
        obsEditTextLayout = (ViewGroup) view.findViewById(R.id.obs_edit_text_layout);
        obsWordsFilterSwitch = (SwitchCompat) view.findViewById(R.id.obs_words_filter);
        CommonUtils.tintSwitch(obsWordsFilterSwitch);
        CommonUtils.tintSwitch(obsFilterSwitch);
        ageLimitsSpinner = (AppCompatSpinner) view.findViewById(R.id.age_limits_spinner);
        shortAddressField = (EditText) view.findViewById(R.id.short_address);
        obsFilterWordsField = (EditText) view.findViewById(R.id.obs_filter_words);
        websiteField = (EditText) view.findViewById(R.id.website);
        descriptionField = (EditText) view.findViewById(R.id.description);
        nameField = (EditText) view.findViewById(R.id.name);
        privateGroupSummary = (TextView) view.findViewById(R.id.private_group_sum);
        privateGroupRadio = (AppCompatRadioButton) view.findViewById(R.id.private_group);
        closedRadio = (AppCompatRadioButton) view.findViewById(R.id.closed);
        groupTypeLayout = (ViewGroup) view.findViewById(R.id.group_type_layout);
        openRadio = (AppCompatRadioButton) view.findViewById(R.id.open);
        ImageButton publicDateCleanButton = (ImageButton) view.findViewById(R.id.public_date_clean);
        ImageButton finishDateCleanButton = (ImageButton) view.findViewById(R.id.event_finish_date_clean);
        phoneField = (EditText) view.findViewById(R.id.phone);
        // The key must match the one written in loadGroupSettings and removed in onCloseRequested;
        // for groupId 42 it is "group_settings_42".
        groupSettings = (GroupInfo) ItemCache.getInstance().getItemCache().get("group_settings_"+String.valueOf(groupId));
        // A cache miss starts an asynchronous fetch and leaves the form hidden until it returns; a
        // hit fills the form at once.
        if(groupSettings==null){
            loadGroupSettings();
        }else{
            populateViews();
        }

        // Email and phone are only shown filled in for events, but the watchers store whatever is
        // typed for any group type.
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Before the settings arrive groupSettings is null, so the assignment throws and
                // the catch swallows it; text typed then is not stored.
                try{
                    groupSettings.email = s.toString();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try{
                    groupSettings.phone = s.toString();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // A finish date of 0 means none set: setDateText shows an empty label for it, and
        // saveGroup sends event_finish_date as 0.
        finishDateCleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(groupSettings!=null){
                    groupSettings.finishDate = 0;
                    setDateText(eventFinishDateView, groupSettings.finishDate);
                }
            }
        });
        // Clearing sets publicDate to null, and updatePublicDateView then blanks the label instead
        // of parsing a date.
        publicDateCleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(groupSettings!=null){
                    groupSettings.publicDate = null;
                    updatePublicDateView();
                }
            }
        });
        // The three radio buttons store access codes 0, 1 and 2, the same codes that the switch in
        // populateViews uses to tick a button.
        CommonUtils.tintRadioButton(openRadio);
        openRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked&&groupSettings!=null) {
                    groupSettings.access = 0;
                }
            }
        });
        CommonUtils.tintRadioButton(closedRadio);
        closedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked&&groupSettings!=null) {
                    groupSettings.access = 1;
                }
            }
        });
        CommonUtils.tintRadioButton(privateGroupRadio);
        privateGroupRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked&&groupSettings!=null) {
                    groupSettings.access = 2;
                }
            }
        });

        // validateInput checks the name through groupSettings.group, so this watcher keeps it in
        // step with the field; saveGroup sends it as "title".
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(groupSettings!=null&&s!=null){
                    groupSettings.group.setName(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        descriptionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(groupSettings!=null&&s!=null){
                    groupSettings.description =s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        websiteField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(groupSettings!=null&&s!=null){
                    groupSettings.website =s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        obsFilterWordsField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(groupSettings!=null&&s!=null){
                   groupSettings.obsceneWords = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        shortAddressField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(groupSettings!=null&&s!=null){
                    groupSettings.address = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The spinner's positions are offset by one from ageLimits: position 0 stores 1 and
        // position 2 stores 3, the inverse of the setSelection(ageLimits - 1) call in
        // populateViews.
        ageLimitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(groupSettings!=null){
                    groupSettings.ageLimits = position+1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Stores 1 or 0 and shows the word list only while the switch is on; the keyboard is
        // hidden because the word field may just have disappeared.
        obsWordsFilterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(groupSettings!=null){
                    groupSettings.obsceneStopwords=isChecked?1:0;
                    obsEditTextLayout.setVisibility(isChecked?View.VISIBLE:View.GONE);
                    CommonUtils.hideKeyboard(getActivity(), obsFilterWordsField);
                }
            }
        });
        // Same 1/0 encoding that populateViews compares against when it sets the switch.
        obsFilterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(groupSettings!=null){
                    groupSettings.obsceneFilter=isChecked?1:0;
                }
            }
        });
        // The inflated menu provides the done item handled in onOptionsItemSelected.
        inflateToolbarMenu(R.menu.done_black);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the done item triggers a save; every item is still passed to the superclass
        // afterwards.
        switch (item.getItemId()){
            case R.id.done:
                saveGroup();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Checks only what can be caught on the device, sets an error on each bad field, and returns
     * false as soon as no settings are loaded. Both checks run, so the name and the address can
     * show errors together.
     */
    private boolean validateInput() {

        if (groupSettings == null) return false;

        boolean isCorrect = true;

        // A name is refused when shorter than two characters, equal to "0" or blank after
        // trimming; "A" fails the first test and two spaces pass it but fail the trim test.
        if (groupSettings.group.getName().length() < 2 ||
                groupSettings.group.getName().equals("0") ||
                groupSettings.group.getName().trim().isEmpty()) {

            nameField.setError(getString(R.string.invalid_community_name_error));
            isCorrect = false;
        }

        // The typed short address must be at least 4 characters long; for example "abc" is
        // rejected. An empty one is sent as " ", which clears the address.
        if (!TextUtils.isEmpty(groupSettings.address) && groupSettings.address.length() < 4) {
            shortAddressField.setError(getString(R.string.too_short_community_name_error));
            isCorrect = false;
        }

        return isCorrect;
    }

    /**
     * Builds the edit request entirely from groupSettings and the captured group name, then blocks
     * the screen with a dialog until the server answers.
     */
    private void saveGroup(){
        if(!validateInput()) return;
        CommonUtils.hideKeyboardForActivity(getActivity());
        // a save request is already running
        if(VkApi.getRequest("edit_group")!=null) return;
        // Every general field is sent each time, whether or not it changed; only screen_name, the
        // date fields and the subcategory are conditional.
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        params.put("title", groupSettings.group.getName());
        params.put("description", groupSettings.description);
        // screen_name is sent only when isAddressChanged reports a change, and never when the
        // address is null.
        if(groupSettings.isAddressChanged()){
            String address =groupSettings.address;
            if(address!=null){
                // "0" or a blank address such as "   " is replaced by a single space before
                // sending.
                if(address.equals("0")||address.trim().isEmpty())
                    address=" ";
                // This test reads the stored address, not the local copy: "" sends " ", "abcd"
                // sends "abcd", and "0" sends the replacement " " through the first branch.
                if(groupSettings.address.length()>0){
                    params.put("screen_name", address);
                }else {
                    params.put("screen_name", " ");
                }
            }
        }
        // access, age_limits and the filter flags use the same encodings that the radio buttons,
        // spinner and switches write.
        params.put("access", groupSettings.access);
        params.put("email", groupSettings.email);
        params.put("website", groupSettings.website);
        params.put("age_limits", groupSettings.ageLimits);
        params.put("phone", groupSettings.phone);
        params.put("obscene_filter", groupSettings.obsceneFilter);
        params.put("obscene_stopwords", groupSettings.obsceneStopwords);
        params.put("obscene_words", groupSettings.obsceneWords);
        // A page sends only its public date string, and an event sends its start and finish
        // timestamps in seconds; other types send neither.
        if(groupSettings.group.getType().equals("page")){
            params.put("public_date", groupSettings.publicDate);
        }else if(groupSettings.group.getType().equals("event")){
            params.put("event_start_date", groupSettings.startDate);
            params.put("event_finish_date", groupSettings.finishDate);
        }
        // A subcategory of 0 means none, as set in populateViews when the chosen category has no
        // subcategories, so the parameter is left out then.
        params.put("public_category", groupSettings.publicCategory);
        if(groupSettings.publicSubcategory>0){
            params.put("public_subcategory", groupSettings.publicSubcategory);
        }
        // Not cancelable, so the user cannot start another edit until a callback closes it; each
        // callback path cancels it.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Captured before the asynchronous call, so the success handler renames the group to the
        // name that was sent even if the field changes meanwhile.
        final String groupName = groupSettings.group.getName();
        // The tag "edit_group" must match the one checked with VkApi.getRequest above for the
        // duplicate-save guard to work.
        VkApi.groupsApi().edit(params).execute("edit_group", new ApiCallback2() {
            @Override
            public void onResult(ApiResponse response) {
                // The cached group page entry is removed whether or not the edit succeeded, so
                // that page is rebuilt from the server the next time it is shown.
                OperationResult operationResult = OperationResult.fromHolder(response);
                ItemCache.getInstance().getItemCache().remove("group_page_"+String.valueOf(groupId));
                progressDialog.cancel();
                // When the result is not a success, the dialog closes with no message and the form
                // stays open for another try.
                if(operationResult.isSuccess()){
                    // Renames the currently selected group in AccountManager so that screens
                    // reading it show the new name without a reload.
                    if(groupId== AccountManager.getCurrentGroupId()){
                        AccountManager.getCurrentGroup().setName(groupName);
                    }
                    // Also renames the matching entry in the group list; the loop stops at the
                    // first id match, and a null list is skipped.
                    ArrayList<Attachment> groups =AccountManager.getGroups(true);
                    if(groups!=null){
                        for(Attachment attachment:groups){
                            Group group = (Group) attachment;
                            if(group.getId()==groupId){
                                group.setName(groupName);
                                break;
                            }
                        }
                    }
                    // Closing the activity ends the edit screen once the server has accepted the
                    // change.
                    getActivity().finish();
                }
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {
                progressDialog.cancel();
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onApiFailure(com.vk.admin.api.error.ApiError error) {
                progressDialog.cancel();
                switch (error.getCode()){
                    case 15:
                        Toast.makeText(App.getInstance(), R.string.access_denied, Toast.LENGTH_SHORT).show();
                        break;
                    case 100:
                        // Matched after lowercasing, so any capitalisation of "address is taken"
                        // counts; other code 100 errors show nothing.
                        if(error.getUrl()!=null&&error.getUrl().toLowerCase().contains("address is taken"))
                            shortAddressField.setError(getString(R.string.short_address_is_taken));
                        break;
                    case 1260:
                        // Code 1260 always marks the address field, with a fixed message for an
                        // invalid screen name and otherwise the server's own text.
                        if(error.getUrl()!=null&&error.getUrl().toLowerCase().contains("invalid screen name")){
                            shortAddressField.setError(getString(R.string.invalid_group_short_address));
                        }else {
                            shortAddressField.setError(error.getUrl());
                        }
                        break;
                    default:
                        // This check does not lowercase the text, so only the exact phrase "title
                        // is invalid" maps to the local name error.
                        if(error.getUrl()!=null&&error.getUrl().contains("title is invalid")){
                            Toast.makeText(App.getInstance(), R.string.invalid_community_name_error, Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(App.getInstance(), error.getUrl(), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Fetches the settings in the version 2 format, stores them in the shared field and cache, and
     * fills the form. The progress bar is shown in onStart and hidden on every outcome, but only
     * success fills and reveals the form.
     */
    private void loadGroupSettings(){
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        // Asks for version 2 of the settings format; GroupInfo.fromWrapper parses that response.
        params.put("func_v", 2);
        VkApi.executeApi().getGroupSettings(params).execute(new ApiCallback2() {
            @Override
            public void onResult(ApiResponse response) {
                // Replaces any earlier object, so listeners attached in onCreateView act on this
                // new instance from now on.
                groupSettings = GroupInfo.fromWrapper(response);
                // Cached under the same key that onCreateView reads, so opening the screen again
                // before onCloseRequested reuses this object without a request.
                ItemCache.getInstance().getItemCache().put("group_settings_"+String.valueOf(groupId), groupSettings);
                populateViews();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onApiFailure(com.vk.admin.api.error.ApiError error) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fills the widgets from groupSettings and picks which sections to show by group type: "event"
     * gets date pickers, "page" gets a public date, and every type gets categories when the
     * settings list any. The whole body is in one try block and the scroll view is revealed only
     * on its last line, so an exception anywhere leaves the form hidden.
     */
    private void populateViews(){
        try{
            // Events show start and finish pickers and lose the private access option and the
            // access section.
            if(groupSettings.group.getType().equals("event")){
                eventLayout.setVisibility(View.VISIBLE);
                privateGroupRadio.setVisibility(View.GONE);
                privateGroupSummary.setVisibility(View.GONE);
                setDateText(eventStartDateView, groupSettings.startDate);
                setDateText(eventFinishDateView, groupSettings.finishDate);
                // Phone and email are only put into their fields for events; for other types those
                // fields keep their empty start.
                phoneField.setText(groupSettings.phone);
                emailField.setText(groupSettings.email);
                // Opens a calendar-first, 24-hour picker; a stored start of 0 means none, and the
                // picker then keeps its own default.
                eventStartDateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwitchDateTimeDialogFragment dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                                getString(R.string.start_time),
                                "OK",
                                getString(R.string.cancel)
                        );
                        dateTimeFragment.startAtCalendarView();
                        dateTimeFragment.set24HoursMode(true);
                        // Stored dates are in seconds and the Calendar needs milliseconds, so a
                        // start of 90 becomes 90000 ms.
                        if(groupSettings.startDate!=0){
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(groupSettings.startDate*1000);
                            dateTimeFragment.setDefaultDateTime(calendar.getTime());
                        }
                        dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
                            @Override
                            public void onPositiveButtonClick(Date date) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                // Divides by 1000 and drops the remainder, so 1234567 ms is stored
                                // as 1234 seconds.
                                groupSettings.startDate = calendar.getTimeInMillis()/1000;
                                setDateText(eventStartDateView, groupSettings.startDate);
                            }

                            @Override
                            public void onNegativeButtonClick(Date date) {

                            }
                        });
                        dateTimeFragment.show(getActivity().getSupportFragmentManager(), "dialog_time");
                    }
                });
                // Works like the start picker, but accepts only a finish that is not earlier than
                // the stored start.
                eventFinishDateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwitchDateTimeDialogFragment dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                                getString(R.string.finish_time),
                                "OK",
                                getString(R.string.cancel)
                        );
                        dateTimeFragment.startAtCalendarView();
                        dateTimeFragment.set24HoursMode(true);
                        if(groupSettings.finishDate!=0){
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(groupSettings.finishDate*1000);
                            dateTimeFragment.setDefaultDateTime(calendar.getTime());
                        }
                        dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
                            @Override
                            public void onPositiveButtonClick(Date date) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                long finishDate = calendar.getTimeInMillis()/1000;
                                // With a start of 1000 seconds, picking 999 is ignored with no
                                // message and the old finish stays, while 1000 or later is stored
                                // and shown.
                                if(finishDate>=groupSettings.startDate){
                                    groupSettings.finishDate =finishDate;
                                    setDateText(eventFinishDateView, groupSettings.finishDate);
                                }
                            }

                            @Override
                            public void onNegativeButtonClick(Date date) {

                            }
                        });
                        dateTimeFragment.show(getActivity().getSupportFragmentManager(), "dialog_time");
                    }
                });
                // Hidden because the event branch has already hidden the private option and events
                // do not choose an access level in this form.
                groupTypeLayout.setVisibility(View.GONE);
            }
            else{
                // Pages reveal the public date section and hide the access section; other
                // non-event groups keep the access section and the public date section stays as
                // the layout left it.
                if(groupSettings.group.getType().equals("page")){
                    publicLayout.setVisibility(View.VISIBLE);
                    groupTypeLayout.setVisibility(View.GONE);
                    updatePublicDateView();
                }
                // Attached for every non-event type, though only pages show the public date
                // section.
                publicDateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwitchDateTimeDialogFragment dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                                getString(R.string.public_date),
                                "OK",
                                getString(R.string.cancel)
                        );
                        dateTimeFragment.startAtCalendarView();
                        dateTimeFragment.set24HoursMode(true);
                        // The stored public date is a "dd.MM.yyyy" string, so it is parsed back
                        // into a Date to start the picker; a parse failure only skips the default.
                        if(groupSettings.publicDate!=null){
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                            try {
                                Date date = dateFormat.parse(groupSettings.publicDate);
                                // this placeholder date starts the picker at the current time
                                if(groupSettings.publicDate.equals("31.01.1970")){
                                    date.setTime(System.currentTimeMillis());
                                }
                                dateTimeFragment.setDefaultDateTime(date);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
                            @Override
                            public void onPositiveButtonClick(Date date) {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                                // Only the day is kept, since the pattern has no time part, so any
                                // time picked in the dialog is dropped.
                                groupSettings.publicDate = dateFormat.format(date);
                                updatePublicDateView();
                            }

                            @Override
                            public void onNegativeButtonClick(Date date) {

                            }
                        });
                        dateTimeFragment.show(getActivity().getSupportFragmentManager(), "dialog_time");
                    }
                });
            }
            // Categories are set up only when the settings carry a non-empty subject list;
            // otherwise the categories section stays as the layout left it.
            if(groupSettings.getSubjectList()!=null&&groupSettings.getSubjectList().size()>0){
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, GroupCategory.extractNames(groupSettings.getSubjectList()));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                publicCategorySpinner.setAdapter(adapter);
                // Preselects the spinner entry whose id equals the stored category; without a
                // match the spinner stays on its first entry.
                for(int i=0; i<groupSettings.getSubjectList().size(); i++){
                    if(((GroupCategory) groupSettings.getSubjectList().get(i)).getId()==groupSettings.publicCategory){
                        publicCategorySpinner.setSelection(i);
                        break;
                    }
                }
                // Attached after setSelection, so the spinner's first report, when it is laid out,
                // stores the selected category again and builds the subcategory spinner for it.
                // With no matching id, that report stores the first category's id.
                publicCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        final GroupCategory category = (GroupCategory) groupSettings.getSubjectList().get(position);
                        groupSettings.publicCategory=category.getId();
                        // A category with a subcategory list gets a fresh adapter each time it is
                        // chosen, and the stored subcategory is preselected only when its id is in
                        // that list.
                        if(category.getSubcategories()!=null){
                            ArrayAdapter<String> adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, GroupCategory.extractNames(category.getSubcategories()));
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            publicSubcategorySpinner.setAdapter(adapter);
                            for(int k = 0; k<category.getSubcategories().size(); k++){
                                if(((GroupCategory) category.getSubcategories().get(k)).getId()==groupSettings.publicSubcategory){
                                    publicSubcategorySpinner.setSelection(k);
                                    break;
                                }
                            }
                            publicSubcategorySpinner.setVisibility(View.VISIBLE);
                            publicSubcategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    GroupCategory subcategory = (GroupCategory) category.getSubcategories().get(position);
                                    groupSettings.publicSubcategory=subcategory.getId();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }else
                        {
                            // A category without subcategories resets publicSubcategory to 0,
                            // which makes saveGroup leave public_subcategory out of the request.
                            groupSettings.publicSubcategory=0;
                            publicSubcategorySpinner.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                categoriesLayout.setVisibility(View.VISIBLE);
            }

            // Both switches are on only when the stored flag is exactly 1; any other value shows
            // them off.
            obsFilterSwitch.setChecked(groupSettings.obsceneFilter==1);
            obsWordsFilterSwitch.setChecked(groupSettings.obsceneStopwords==1);
            obsFilterWordsField.getText().clear();
            // Joins the stored words with commas and no spaces, so the array {"a", "b", "c"}
            // becomes "a,b,c" and an empty array gives "".
            String words ="";
            for(int i=0;i<groupSettings.obsceneWordArray.length; i++){
                words+=groupSettings.obsceneWordArray[i];
                if(i<groupSettings.obsceneWordArray.length-1){
                    words+=",";
                }
            }
            obsFilterWordsField.setText(words);
            // The inverse of the spinner listener: an ageLimits of 1 selects position 0.
            ageLimitsSpinner.setSelection(groupSettings.ageLimits-1);
            obsEditTextLayout.setVisibility(groupSettings.obsceneStopwords==1?View.VISIBLE:View.GONE);
            nameField.setText(groupSettings.group.getName());
            descriptionField.setText(groupSettings.description);
            shortAddressField.setText(groupSettings.address);
            websiteField.setText(groupSettings.website);
            // Access codes other than 0, 1 and 2 leave every radio button unticked.
            switch (groupSettings.access){
                case 0:
                    openRadio.setChecked(true);
                    break;
                case 1:
                    closedRadio.setChecked(true);
                    break;
                case 2:
                    privateGroupRadio.setChecked(true);
                    break;
            }
            // Done last, so the form becomes visible only after every earlier step has succeeded.
            scrollView.setVisibility(View.VISIBLE);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Turns the stored "dd.MM.yyyy" string into a label with the month written out, using the "dd
     * MMMM yyyy" pattern. A null date blanks the label, and a string that fails to parse leaves
     * the previous label unchanged.
     */
    private void updatePublicDateView(){
        if(groupSettings.publicDate!=null){
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            try {
                Date date = dateFormat.parse(groupSettings.publicDate);
                AdminLog.logInfo(String.valueOf(date.getTime()));
                SimpleDateFormat dateFormatShow = new SimpleDateFormat("dd MMMM yyyy");
                publicDateView.setText(dateFormatShow.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }else{
            publicDateView.setText("");
        }
    }

    @Override
    public boolean onCloseRequested() {
        ItemCache.getInstance().getItemCache().remove("group_settings_"+String.valueOf(groupId));
        return true;
    }

    /**
     * Takes a timestamp in seconds and multiplies it by 1000 for Calendar. A value of 0 means
     * unset and gives an empty label; any other value is shown with the weekday, date and 24-hour
     * time.
     */
    private void setDateText(TextView eventDateView, long timestamp){
        if(timestamp!=0){
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy, HH:mm");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp*1000);
            eventDateView.setText(dateFormat.format(calendar.getTime()));
        }else{
            eventDateView.setText("");
        }
    }
}
