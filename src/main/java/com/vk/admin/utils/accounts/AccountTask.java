package com.vk.admin.utils.accounts;

/**
 * A step of setting up an account, reporting when it is done.
 */
public class AccountTask {

    /**
     * AccountSetup calls this after the groups are saved.
     */
    public interface Listener {
        void onDone();
    }
}
