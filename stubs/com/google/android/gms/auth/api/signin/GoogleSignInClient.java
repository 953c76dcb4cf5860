// Stand-in for Google Sign-In's GoogleSignInClient (com.google.android.gms.auth.api.signin): silent sign-in
// finds the player who signed in on this device before; the sign-in screen is a plain Intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static final int SIGN_IN_REQUIRED = 4;

    GoogleSignInClient() {}

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.sAccount;
        return account != null ? Tasks.forResult(account) : Tasks.forException(new ApiException(SIGN_IN_REQUIRED));
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.SIGN_IN");
    }

    public Task<Void> signOut() {
        GoogleSignIn.sAccount = null;
        return Tasks.forResult(null);
    }
}
