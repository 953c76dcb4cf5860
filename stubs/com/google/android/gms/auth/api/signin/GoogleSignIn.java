// Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms.auth.api.signin): remembers the player
// signed in on this device (per process) and reads the sign-in screen's result: the account the player
// picked (extra AccountManager.KEY_ACCOUNT_NAME), else a cancel.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final int SIGN_IN_CANCELLED = 12501;
    /** The player last signed in; null once signed out. */
    static GoogleSignInAccount sAccount;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
        sAccount = new GoogleSignInAccount(name);
        return Tasks.forResult(sAccount);
    }
}
