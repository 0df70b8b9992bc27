package com.vk.admin.ads.cabinet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.WebViewActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.activities.dialogs.AdsRefillAmountDialog;
import com.vk.admin.adapters.ItemListAdapter;
import com.vk.admin.ads.model.AdsAccount;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.model.ApiResult;

/**
 * Base of the ads cabinet lists of the current ads account: one list page under a toolbar that
 * shows the screen title and the account name, and a menu item that opens the account settings.
 * Subclasses read their arguments and show or load the list in applyArguments.
 */
public abstract class AdsListFragment extends TabbedListFragment {
    /**
     * Result code of the amount dialog, handled in onActivityResult.
     */
    private static final int REQUEST_REFILL_AMOUNT = 9901;

    protected ItemListAdapter adapter;
    protected RecyclerView recyclerView;
    protected long accountId;
    /**
     * The current ads account; its access role ("admin", "manager", "reports") decides what the
     * user may change.
     */
    protected AdsAccount accountRole;
    protected long userId;
    protected MenuItem clientItem;
    protected TextView titleView;
    protected TextView nameView;

    /**
     * Key of the list in ItemCache.
     */
    public abstract String cacheKey();

    /**
     * Reads the fragment arguments, then shows the cached list or loads it.
     */
    public abstract void applyArguments();

    @Override
    protected void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        // Without an ads account the screen closes before anything is set up, and applyArguments
        // is not called.
        accountRole = AccountManager.getCurrentAdsAccount();
        if (accountRole == null) {
            getActivity().finish();
            return;
        }
        accountId = accountRole.getAccountId();
        userId = AccountManager.getCurrentUser().getId();

        View titleLayout = inflater.inflate(R.layout.ads_toolbar_title, toolbar, false);
        titleView = (TextView) titleLayout.findViewById(R.id.title);
        nameView = (TextView) titleLayout.findViewById(R.id.name);
        nameView.setText(accountRole.getName());
        toolbar.addView(titleLayout);
        Menu menu = inflateToolbarMenu(R.menu.ads_cabinet);
        clientItem = menu.findItem(R.id.account_settings);
        // Called last, so subclasses find the ids, the title views and the menu item already set.
        applyArguments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.account_settings) {
            Intent intent = new Intent(getActivity(), WrapperActivity.class);
            // 118 is the account settings screen of WrapperActivity.
            intent.putExtra("fragment_id", 118);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws one row after its item changed.
     */
    public void refreshItem(int position) {
        if (adapter != null)
            adapter.notifyItemChanged(position);
    }

    /**
     * The budget row has already flipped its expanded state; redraws it when refresh is set.
     */
    public void toggleCampaignBudget(int position, boolean refresh) {
        // With refresh false, the caller redraws the row itself.
        if (refresh)
            refreshItem(position);
    }

    /**
     * Asks for the amount; onActivityResult then opens the payment page for it.
     */
    public void replenishCampaigns() {
        startActivityForResult(new Intent(getActivity(), AdsRefillAmountDialog.class), REQUEST_REFILL_AMOUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REFILL_AMOUNT && resultCode == Activity.RESULT_OK && data != null) {
            RequestParams params = new RequestParams();
            params.put("account_id", accountId);
            // The dialog's amount, or 0 if it sent none.
            params.put("amount", data.getIntExtra("amount", 0));
            VkApi.adsApi().getClientPaymentLink(params).execute(new ApiCallback2() {
                @Override
                public void onResult(ApiResponse result) {
                    // Loading is cleared before the link is checked, so it also ends when no link
                    // came back.
                    setLoading(false);
                    String link = ApiResult.fromHolder(result).getResponse();
                    // An empty link, or a fragment no longer attached, opens nothing.
                    if (link != null && link.length() > 0 && getActivity() != null)
                        WebViewActivity.start(getActivity(), link, getString(R.string.ads_cabinet));
                }

                @Override
                public void onStart() {
                    setLoading(true);
                }

                @Override
                public void onNetworkFailure(CaptchaDialog captcha) {
                    setLoading(false);
                }

                @Override
                public void onApiFailure(ApiError error) {
                    setLoading(false);
                    // The application context is used because the fragment may be detached by the
                    // time the call fails.
                    Toast.makeText(App.getInstance(), R.string.error_occurred_try_later, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
