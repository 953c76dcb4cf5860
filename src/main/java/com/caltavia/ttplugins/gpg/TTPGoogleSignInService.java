/*
 * Sign-in state lives in mAccount and mCanceled, which only the sign-in outcomes and signOut
 * write. Every attempt, whether silent, forced or made while disabled, ends in onSignedIn or
 * onFailed, and these fan out to a copy-on-write listener list, so listeners may be added during a
 * fan-out. A forced sign-in's result reaches this class only through the listener registered with
 * the lifecycle manager in the constructor.
 */
package com.caltavia.ttplugins.gpg;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.interfaces.GooglePlayGames;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Google Play Games sign-in, shared by the modules built on it (social, cross-device persistency).
 * A silent sign-in runs at the app's start, when every module has registered its listener; a forced
 * sign-in opens the sign-in screen, whose result comes back through the lifecycle manager's
 * onActivityResult. Listeners hear each success, failure and sign-out. Enabled on the Google store.
 */
public class TTPGoogleSignInService implements GooglePlayGames {
    private static final String TAG = "TTPGoogleSignInService";
    /**
     * Request code of the sign-in screen; onActivityResult claims only results with this code.
     */
    static final int RC_SIGN_IN = 9001;

    public interface GoogleSignInListener {
        void onSignInSuccess(GoogleSignInAccount googleSignInAccount);

        void onSignInFail();

        void onSignOut();
    }

    private final Activity mActivity;
    /**
     * Only the store value "google" enables sign-in; a missing store reads as an empty string and
     * leaves it disabled.
     */
    private final boolean mEnabled;
    private final GoogleSignInClient mClient;
    private final List<GoogleSignInListener> mListeners = new CopyOnWriteArrayList<>();
    private GoogleSignInAccount mAccount;
    private boolean mCanceled;

    public TTPGoogleSignInService(TTPServiceManager.ServiceMap serviceMap, JSONObject config) {
        mActivity = serviceMap.<TTPAppInfo>getService(TTPAppInfo.class).getActivity();
        mEnabled = "google".equals(config.optString("store"));
        mClient = GoogleSignIn.getClient(mActivity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        serviceMap.<TTPAppLifeCycleMgr>getService(TTPAppLifeCycleMgr.class).register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                // Only APP_START triggers the silent attempt, not every resume.
                if (sessionState == TTPSessionMgr.SessionState.APP_START) signIn(false);
            }

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // Other request codes return false, which reports the result as not handled.
                if (requestCode != RC_SIGN_IN) return false;
                GoogleSignIn.getSignedInAccountFromIntent(data)
                        .addOnSuccessListener(TTPGoogleSignInService.this::onSignedIn)
                        .addOnFailureListener(e -> {
                            // Any failure of the screen's result sets the canceled flag, whatever
                            // its cause.
                            mCanceled = true;
                            onFailed(e);
                        });
                // Returns true as soon as the code matches, before the account task completes.
                return true;
            }
        });
    }

    /** @param notifyIfSignedIn tell the listener at once when a player is already signed in */
    public void addGoogleSignInListener(GoogleSignInListener listener, boolean notifyIfSignedIn) {
        mListeners.add(listener);
        // A listener added late hears of an existing account only if it asks; otherwise it hears
        // only later events.
        if (notifyIfSignedIn && mAccount != null) listener.onSignInSuccess(mAccount);
    }

    public boolean enabled() {
        return mEnabled;
    }

    public boolean isSignedIn() {
        return mAccount != null;
    }

    /** True once the player turned down the sign-in screen, until a sign-in succeeds. */
    public boolean signInWasCanceled() {
        return mCanceled;
    }

    /** Silent sign-in of the player known on this device; forced, the sign-in screen. */
    public void signIn(boolean force) {
        if (!mEnabled) {
            // When disabled, every sign-in fails at once with a null exception, so listeners still
            // hear an outcome.
            onFailed(null);
        } else if (force) {
            // Nothing is reported here; the outcome arrives through onActivityResult.
            mActivity.startActivityForResult(mClient.getSignInIntent(), RC_SIGN_IN);
        } else {
            // A silent failure leaves mCanceled unchanged.
            mClient.silentSignIn().addOnSuccessListener(this::onSignedIn).addOnFailureListener(this::onFailed);
        }
    }

    public void signOut() {
        // The account is cleared and listeners are told on completion, whether the sign-out task
        // succeeded or failed.
        mClient.signOut().addOnCompleteListener(task -> {
            mAccount = null;
            for (GoogleSignInListener l : mListeners) l.onSignOut();
        });
    }

    private void onSignedIn(GoogleSignInAccount account) {
        mAccount = account;
        // A success clears any earlier cancel.
        mCanceled = false;
        for (GoogleSignInListener l : mListeners) l.onSignInSuccess(account);
    }

    private void onFailed(Exception e) {
        // A failure leaves mAccount as it was, so an earlier sign-in still counts as signed in.
        Log.d(TAG, "sign-in failed: " + e);
        for (GoogleSignInListener l : mListeners) l.onSignInFail();
    }
}
