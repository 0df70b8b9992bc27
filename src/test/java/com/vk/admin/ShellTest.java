package com.vk.admin;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.vk.admin.activities.AccountManagerActivity;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.data.model.group.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void signInThroughStandInOpensCommunityChooser() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountManagerActivity.class.getName(), signIn.getComponent().getClassName());

        final AccountManagerActivity login = Robolectric.buildActivity(AccountManagerActivity.class, signIn).setup().get();
        ((EditText) login.findViewById(R.id.username_edit_text)).setText("anna@example.org");
        ((EditText) login.findViewById(R.id.password_edit_text)).setText("sample-pass");
        login.findViewById(R.id.login_button).performClick();

        Intent chooser = Idle.until(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(WrapperActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(106, chooser.getIntExtra("fragment_id", 0));
        assertEquals(1, AccountManager.getCurrentUser().getId());

        // J2: the chooser moves the first community the user runs into the connected list; done saves it
        final WrapperActivity wrapper = Robolectric.buildActivity(WrapperActivity.class, chooser).setup().get();
        final Toolbar toolbar = wrapper.findViewById(R.id.toolbar);
        Idle.until(() -> toolbar.getMenu().findItem(R.id.done) != null);
        Idle.until(() -> wrapper.findViewById(R.id.main_layout) != null);
        Thread.sleep(500);
        Idle.until(() -> true);
        toolbar.getMenu().performIdentifierAction(R.id.done, 0);
        Idle.until(() -> wrapper.isFinishing());
        assertEquals(10L, (long) ((Group) AccountManager.getGroupsFor(false, 1).get(0)).getId());
    }
}
