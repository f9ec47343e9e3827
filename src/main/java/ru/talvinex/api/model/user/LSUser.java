/*
 * Process-wide singleton holding the signed-in user's tokens, profile objects and account list.
 * setExpireInterval turns a lifetime into an absolute deadline, and isLogged checks token and
 * deadline together. logout clears the session state.
 */
package ru.talvinex.api.model.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class LSUser {

    private static final Object LOCKER = new Object();

    @Nullable
    private static LSUser USER;

    private final List<LSAccount> mAccounts = new ArrayList<>();
    @Nullable
    private String mAccessToken;
    @Nullable
    private String mRefreshToken;
    @Nullable
    private LSUserAccount mUserAccount;
    @Nullable
    private LSUserInfo mUserInfo;
    private long mExpireInterval;
    private long mExpireTime;

    private LSUser() {

    }

    /**
     * Creates the single instance lazily. The second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static LSUser getInstance() {
        if (USER == null) {
            synchronized (LOCKER) {
                if (USER == null) {
                    USER = new LSUser();
                }
            }
        }

        return USER;
    }

    /**
     * mExpireTime is left as it is, but isLogged still turns false because the access token is now
     * null.
     */
    public void logout() {
        mAccessToken = null;
        mRefreshToken = null;
        mUserAccount = null;

        mAccounts.clear();
        mUserInfo = null;
        mExpireInterval = 0;
    }

    /**
     * Needs a non-empty access token and a deadline in the future. A token set without ever
     * calling setExpireInterval leaves the deadline at 0, so this stays false.
     */
    public boolean isLogged() {
        return !TextUtils.isEmpty(mAccessToken) && mExpireTime > System.currentTimeMillis();
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(@Nullable final String accessToken) {
        mAccessToken = accessToken;
    }

    @Nullable
    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(@Nullable final String refreshToken) {
        mRefreshToken = refreshToken;
    }

    /**
     * Returns the list itself rather than a copy, so changes made through it change this user's
     * accounts.
     */
    @NonNull
    public List<LSAccount> getAccounts() {
        return mAccounts;
    }

    /**
     * Returns the first bookmaker-type account in list order, or null when there is none.
     */
    @Nullable
    public LSAccount getBookmakerAccount() {
        if (mAccounts != null) {
            for (final LSAccount account : mAccounts) {
                if (account.getAccountType() == LSAccount.LSAccountType.LSAccountTypeBookmaker) {
                    return account;
                }
            }
        }

        return null;
    }

    @Nullable
    public LSUserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(@Nullable final LSUserInfo userInfo) {
        mUserInfo = userInfo;
    }

    @Nullable
    public LSUserAccount getUserAccount() {
        return mUserAccount;
    }

    public void setUserAccount(@Nullable final LSUserAccount userAccount) {
        mUserAccount = userAccount;
    }

    public long getExpireInterval() {
        return mExpireInterval;
    }

    /**
     * Example: 3600 puts the deadline at now + 3,600,000 ms. The product is computed as long
     * because expireTime is long.
     */
    public void setExpireInterval(final long expireTime) {
        mExpireInterval = expireTime;
        // expireTime is given in seconds
        mExpireTime = System.currentTimeMillis() + 1000 * expireTime;
    }
}
