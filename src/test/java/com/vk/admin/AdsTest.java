/*
 * Ads cabinet screens are driven through clicks, popup menus, dialogs and started editor
 * activities. After each step the tests read the stored objects back from TestApp.server with
 * api(), or look for the text the screens show. Each test starts from freshly loaded sample data
 * with the sample user signed in. cabinet() makes the chosen ads account current before opening a
 * screen by its fragment id, and campaign() and ad() fetch the current server copy, so they can be
 * polled inside Idle.until. Editor activities are built by hand from the intents the screens
 * start, and their results are handed back with receiveResult.
 */
package com.vk.admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.activities.WebViewActivity;
import com.vk.admin.activities.ads.AdsCpmCpcChangerActivity;
import com.vk.admin.activities.ads.AdsLimitChangerActivity;
import com.vk.admin.activities.dialogs.AdsRefillAmountDialog;
import com.vk.admin.ads.model.AdsAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import static com.vk.admin.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads cabinet jobs on the screens the app opens for them, against the
 * API stand-in: campaigns, their ads and statistics, an agency's clients and the office users.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1500dp")
public class AdsTest {

    /**
     * Reloading the sample data before every test keeps a stopped campaign or a changed limit from
     * one test out of the next.
     */
    @Before
    public void signIn() throws Exception {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
        signInAsAnna(10);
    }

    /** Chooses Anna's ads account as the drawer's ads row does, then opens the screen. */
    static WrapperActivity cabinet(long accountId, int fragmentId, Intent extras) throws Exception {
        // Scans every account returned; when none has the id, no account is made current and the
        // screen opens with whatever account was set before.
        JSONArray accounts = (JSONArray) api("ads.getAccounts", "");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getLong("account_id") == accountId) {
                AccountManager.setCurrentDialog(AdsAccount.fromJson(accounts.getJSONObject(i)));
            }
        }
        return open(fragmentId, extras);
    }

    /** The stand-in's object of the list, by id. */
    static JSONObject item(JSONArray list, long id) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getLong("id") == id) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    static JSONObject campaign(long id) throws Exception {
        // Asks the server again on every call rather than caching, which is why tests can poll it
        // until a change made through the UI arrives.
        return item(((JSONObject) api("execute.getAdsCampaignsList", "account_id=1001")).getJSONArray("campaigns"), id);
    }

    static JSONObject ad(long id) throws Exception {
        // Covers only the ads of campaign 11 in account 1001, so any id looked up here must belong
        // to that campaign.
        return item(((JSONObject) api("execute.getAdsList", "account_id=1001&campaign_id=11")).getJSONArray("ads"), id);
    }

    /** The campaign screen (107) opened from the campaign's row of the account's list (104). */
    static WrapperActivity campaignScreen() throws Exception {
        // Fragment 104 is the account's campaign list; a click on a campaign row is expected to
        // lead to fragment 107.
        WrapperActivity campaigns = cabinet(1001, 104, new Intent());
        row(campaigns, "Spring seeds").performClick();
        return next(campaigns, 107);
    }

    @Test
    public void campaignStoppedFromTheListIsStored() throws Exception {
        WrapperActivity campaigns = cabinet(1001, 104, new Intent());
        row(campaigns, "Autumn bulbs");
        row(campaigns, "Spring seeds").findViewById(R.id.status_layout).performClick();
        // Chooses the stopped item in the status popup the click opened; the server is then
        // expected to store status 0 for campaign 11.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.stopped, 0);
        Idle.until(() -> campaign(11).getInt("status") == 0);
    }

    @Test
    public void campaignDayLimitChangeIsStoredAndShown() throws Exception {
        WrapperActivity campaigns = cabinet(1001, 104, new Intent());
        row(campaigns, "Spring seeds").findViewById(R.id.day_limit_layout).performClick();
        // Robolectric only records started activities, so the limit editor is built by hand from
        // the recorded intent.
        Intent intent = shadowOf(campaigns).getNextStartedActivity();
        AdsLimitChangerActivity changer = Robolectric.buildActivity(AdsLimitChangerActivity.class, intent).setup().get();
        // a limit out of range is asked for again, and the screen stays open
        for (String value : new String[]{"99999999999999999999", "50"}) {
            AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) wrong.findViewById(R.id.edit_text)).setText(value);
            confirm();
            // A rejection shows up as a new latest dialog, replacing the instance that was filled
            // in.
            Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != wrong);
            assertFalse(changer.isFinishing());
        }
        // Neither rejected value reached the server: the day limit is still the sample's 500.
        assertEquals(500, campaign(11).getLong("day_limit"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("700");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> campaign(11).getLong("day_limit") == 700);
        Idle.until(() -> changer.isFinishing());
        // Hands the editor's result back to the list by hand, as Robolectric does not deliver it
        // itself; the row is then expected to show the new limit.
        shadowOf(campaigns).receiveResult(intent, shadowOf(changer).getResultCode(), shadowOf(changer).getResultIntent());
        assertNotNull(Idle.until(() -> findText(row(campaigns, "Spring seeds"), "700 ₽")));
    }

    @Test
    public void campaignShowsItsAdsAndStatisticsAndAnAdIsStopped() throws Exception {
        WrapperActivity campaign = campaignScreen();
        row(campaign, "Garden tools");
        // the statistics page sums the campaign's last seven days
        row(campaign, "948.5 ₽");
        row(campaign, "Seed packs").findViewById(R.id.status_layout).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.stopped, 0);
        // Stopping an ad from its row's status popup is stored on the server as status 0 for ad
        // 111.
        Idle.until(() -> ad(111).getInt("status") == 0);
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void campaignShowMoreShowsItsTotalLimitAndDates() throws Exception {
        WrapperActivity campaign = campaignScreen();
        click(shown(campaign, "Show more"));
        View header = row(campaign, "Show less");
        for (int id : new int[]{R.id.total_limit, R.id.start_date, R.id.stop_date, R.id.spent}) {
            assertTrue(header.findViewById(id).getGlobalVisibleRect(new Rect()));
        }
    }

    @Test
    public void adScreenShowsItsDetailsAndStatistics() throws Exception {
        WrapperActivity campaign = campaignScreen();
        row(campaign, "Seed packs").findViewById(R.id.main_layout).performClick();
        // A click on the ad's main layout is expected to open fragment 110, the ad screen.
        WrapperActivity ad = next(campaign, 110);
        // the targeting of the ad, and its last three days summed up: 80.25 + 81.25 + 82.25 spent
        row(ad, "Audience: 12,000");
        // 80.25 + 81.25 + 82.25 = 243.75, shown rounded to one decimal as 243.8.
        row(ad, "243.8 ₽");
        // the card's spent cell shows the money spent, as a campaign's row does
        assertEquals("80.3 ₽", ((TextView) ad.findViewById(R.id.spent)).getText().toString());
        // the ad's header opens its preview
        click(shown(ad, "Ten kinds of tomato"));
        assertEquals("https://example.org/preview/111", started(ad, WebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void adLimitsStartTheirEditorsAndAreStored() throws Exception {
        WrapperActivity campaign = campaignScreen();
        // The ad screen opens from a click on the name view as well, not only from the row's main
        // layout.
        click(row(campaign, "Seed packs").findViewById(R.id.name));
        WrapperActivity ad = next(campaign, 110);
        click(shown(ad, "250 ₽"));
        // answer() must return "250", the day limit shown, and "300" is given as the reply, which
        // the server then stores as the ad's day limit.
        assertEquals("250", answer(ad, AdsLimitChangerActivity.class, "300"));
        assertEquals(300, ad(111).getLong("day_limit"));
        // The same flow for the total limit: 4500 is shown and returned, and 5000 is stored as
        // all_limit.
        click(shown(ad, "4,500 ₽"));
        assertEquals("4500", answer(ad, AdsLimitChangerActivity.class, "5000"));
        assertEquals(5000, ad(111).getLong("all_limit"));
    }

    @Test
    public void refillAsksTheAmountAndOpensThePaymentPage() throws Exception {
        WrapperActivity campaigns = cabinet(1001, 104, new Intent());
        row(campaigns, "Spring seeds");
        campaigns.findViewById(R.id.replenish).performClick();
        Intent intent = started(campaigns, AdsRefillAmountDialog.class);
        AdsRefillAmountDialog amount = Robolectric.buildActivity(AdsRefillAmountDialog.class, intent).setup().get();
        // Confirmed without typing, so the default amount of 500 is what reaches the payment page.
        confirm();
        Idle.until(() -> amount.isFinishing());
        shadowOf(campaigns).receiveResult(intent, shadowOf(amount).getResultCode(), shadowOf(amount).getResultIntent());
        Intent page = started(campaigns, WebViewActivity.class);
        // The page URL is the server's base with "method/" removed, plus pay and the account and
        // amount: a base ending in /method/ gives .../pay?account_id=1001&amount=500.
        assertEquals(TestApp.server.baseUrl().replace("method/", "") + "pay?account_id=1001&amount=500", page.getStringExtra("url"));
    }

    @Test
    public void adCpmChangeIsStored() throws Exception {
        WrapperActivity campaign = campaignScreen();
        row(campaign, "Seed packs").findViewById(R.id.cpm_cpc_layout).performClick();
        AdsCpmCpcChangerActivity changer = next(campaign, AdsCpmCpcChangerActivity.class);
        // a bid out of range is asked for again, and the screen stays open
        AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) wrong.findViewById(R.id.edit_text)).setText("0.1");
        confirm();
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != wrong);
        assertFalse(changer.isFinishing());
        assertEquals("3000", ad(111).getString("cpm"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("12.5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> changer.isFinishing());
        // The bid is stored as the string "12.5", so the decimal passes through unchanged.
        assertEquals("12.5", ad(111).getString("cpm"));
    }

    @Test
    public void agencyClientOpensItsOwnCampaigns() throws Exception {
        // Account 1900000002 is the agency's: fragment 112 lists its clients, and a client row is
        // expected to lead to fragment 111 with that client's campaigns.
        WrapperActivity clients = cabinet(1900000002L, 112, new Intent());
        row(clients, "City Bakery ads").performClick();
        WrapperActivity client = next(clients, 111);
        row(client, "Fresh rye");
    }

    @Test
    public void clientBudgetRowShowsMoreByTap() throws Exception {
        WrapperActivity clients = cabinet(1900000002L, 112, new Intent());
        row(clients, "City Bakery ads").performClick();
        WrapperActivity client = next(clients, 111);
        click(shown(client, "Show more"));
        // today's and yesterday's spend and the client's day and total limit editors
        View budget = row(client, "Show less");
        for (int id : new int[]{R.id.spent_today, R.id.spent_yesterday, R.id.day_limit, R.id.total_limit}) {
            assertTrue(budget.findViewById(id).getGlobalVisibleRect(new Rect()));
        }
        click(budget.findViewById(R.id.day_limit));
        // The client's day limit editor must return "1000", the current value, and is answered
        // with "1200".
        assertEquals("1000", answer(client, AdsLimitChangerActivity.class, "1200"));
        // Client 501's day limit is read back from the server's client list for the agency
        // account.
        assertEquals(1200, item(((JSONObject) api("execute.getAdsClientsList", "account_id=1900000002")).getJSONArray("clients"), 501).getLong("day_limit"));
    }

    @Test
    public void officeUserGetsTheRoleChosen() throws Exception {
        // Fragment 118 is the cabinet's settings screen with its users; a user row's button is
        // expected to lead to fragment 109, the role editor.
        WrapperActivity settings = cabinet(1001, 118, new Intent());
        row(settings, "Boris Baker").findViewById(R.id.button).performClick();
        WrapperActivity role = next(settings, 109);
        ((RadioButton) role.findViewById(R.id.role_reports)).setChecked(true);
        role.findViewById(R.id.save).performClick();
        Idle.until(() -> role.isFinishing());
        // Looks for user 2 in the stored settings; the first entry of its accesses must now carry
        // the reports role.
        JSONArray users = ((JSONObject) api("execute.getAdsCabinetSettings", "account_id=1001")).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getLong("user_id") == 2) {
                assertEquals("reports", users.getJSONObject(i).getJSONArray("accesses").getJSONObject(0).getString("role"));
                return;
            }
        }
        // Reached only when user 2 is no longer listed among the cabinet's users.
        throw new AssertionError("Boris lost his access");
    }
}
