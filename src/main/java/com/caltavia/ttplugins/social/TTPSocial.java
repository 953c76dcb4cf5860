/*
 * Connects game-facing achievement, leaderboard and sign-in calls to the Play Games clients,
 * finding configured entries by either game ID or Google ID. The constructor loads the "social"
 * configuration into two pairs of maps and registers as a sign-in listener. On sign-in success it
 * creates the achievement and leaderboard clients and loads achievement step counts before the
 * delegate is told of success. A show request made while signed out sets a pending flag and starts
 * sign-in, and finishSignIn replays that request once loading completes. Reporting calls do
 * nothing when the service is disabled or the player is not signed in.
 */
package com.caltavia.ttplugins.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.caltavia.ttplugins.social.unity.TTPUnitySocialDelegate;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.gpg.TTPGoogleSignInService;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.GooglePlayGames;
import com.caltavia.ttplugins.core.interfaces.Social;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPSocial implements Social, TTPService, TTPGoogleSignInService.GoogleSignInListener {

    private static final String TAG = "TTPSocial";
    /**
     * Request code passed to startActivityForResult for every achievements or leaderboard screen
     * opened here.
     */
    private static final int RC_GAMES = 9002;
    private static final String TTP_SOCIAL_CONFIG_FILE = "social";

    private TTPGoogleSignInService mTTPGoogleSignInService;
    /**
     * Each config entry is stored twice, keyed by game ID in mLeaderboards and mAchievements and
     * by Google ID in the mGoogle maps. Both maps hold the same objects, so step updates made
     * through one are seen through the other.
     */
    private HashMap<String, TTPLeaderboard> mGoogleLeaderboards;
    private HashMap<String, TTPAchievement> mGoogleAchievements;
    private HashMap<String, TTPLeaderboard> mLeaderboards;
    private HashMap<String, TTPAchievement> mAchievements;
    private TTPSocialDelegate mDelegate;
    /**
     * Both clients stay null until onSignInSuccess creates them for the signed-in account.
     */
    private LeaderboardsClient mLeaderboardsClient;
    /**
     * Pending-request state: set when a show call must sign in first, consumed by finishSignIn and
     * cleared by onSignInFail; a null leaderboardSignInId means the all-leaderboards screen.
     */
    private boolean leaderboardSignIn;
    private String leaderboardSignInId;
    private AchievementsClient mAchievementsClient;
    private boolean achievementsSignIn;

    private final JSONObject mConfig;
    private TTPAppInfo mAppInfo;
    private Activity mActivity;

    public TTPSocial(TTPServiceManager.ServiceMap serviceMap, JSONObject config) {
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mActivity = mAppInfo.getActivity();
        TTPAppLifeCycleMgr appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
        });
        // Setup registers the sign-in service under GooglePlayGames.
        mTTPGoogleSignInService = serviceMap.getService(GooglePlayGames.class);
        mTTPGoogleSignInService.addGoogleSignInListener(this, false);
        TTPUnityMessenger unityMessenger = serviceMap.getService(TTPUnityMessenger.class);
        // Without a Unity messenger no delegate exists, and every delegate notification below is
        // skipped by its null check.
        if (unityMessenger != null) {
            mDelegate = new TTPUnitySocialDelegate(unityMessenger);
        }
        // The config must be loaded before the setup calls, which read mConfig. A missing array or
        // bad entry is logged and stops that list, keeping any entries added before it.
        mConfig = serviceMap.<TTPConfiguration>getService(TTPConfiguration.class).getConfiguration(TTP_SOCIAL_CONFIG_FILE);
        setupAchievements();
        setupLeaderboards();
    }

    /**
     * Returns the number of steps needed to move from currentSteps to targetSteps. The result is
     * zero or negative when the target is not ahead, for example current 30 and target 25 give -5.
     */
    private int calculateProgress(int currentSteps, int targetSteps) {
        return targetSteps - currentSteps;
    }

    /**
     * Converts a percentage into a step count rounded to the nearest step: total 10 at 45% gives
     * round(4.5) = 5, and 150% of 10 gives 15.
     */
    private int calculateTargetSteps(int totalSteps, double progress) {
        return (int) Math.round((progress * totalSteps) / 100.0d);
    }

    private boolean enabled() {
        return mTTPGoogleSignInService.enabled();
    }

    /**
     * Called only after the achievement load succeeds. It reports success, then opens at most one
     * pending screen, and the leaderboard wins when both flags are set.
     */
    private void finishSignIn() {
        if (mDelegate != null) {
            mDelegate.onSignIn(true);
        }

        if (leaderboardSignIn) {
            leaderboardSignIn = false;
            // A null remembered ID reaches showLeaderboard's all-leaderboards branch.
            showLeaderboard(leaderboardSignInId);
        } else if (achievementsSignIn) {
            achievementsSignIn = false;
            showAchievements();
        }
    }

    /**
     * Returns true only for the two handled status codes, so a caller can fall back to its own
     * failure handling otherwise; an exception that is not an ApiException always returns false.
     */
    private boolean handleSignInRequiredException(Exception exception) {
        if (exception instanceof ApiException) {
            ApiException apiException = (ApiException) exception;
            int statusCode = apiException.getStatusCode();
            Log.w(TAG, "handleSignInRequiredException::statusCode: " + statusCode);
            // Only these two status codes trigger handling (and true is returned); 26504 always
            // counts as failure, while 4 retries sign-in unless the user already canceled it.
            if (statusCode == 4 || statusCode == 26504) {
                if (mTTPGoogleSignInService.signInWasCanceled() || (statusCode == 26504)) {
                    onSignInFail();
                } else {
                    // A forced sign-in whose success comes back through onSignInSuccess, which
                    // rebuilds the clients and reloads achievements.
                    mTTPGoogleSignInService.signIn(true);
                }
                return true;
            }
        }
        return false;
    }

    private void requestAchievements() {
        Log.d(TAG, "requestAchievements: ");
        // Loads with forceReload true. Only incremental achievements present in the config get
        // their steps copied, so every other entry stays non-incremental and is unlocked at 100%
        // instead.
        mAchievementsClient.load(true).addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
            public void onSuccess(AnnotatedData<AchievementBuffer> dataOrBuffer) {
                Log.d(TAG, "requestAchievements:success: ");
                AchievementBuffer buffer = dataOrBuffer.get();
                if (buffer != null) {
                    for (Achievement achievement : buffer) {
                        if (achievement.getType() != Achievement.TYPE_INCREMENTAL) {
                            continue;
                        }
                        TTPAchievement ttpAchievement = mGoogleAchievements.get(achievement.getAchievementId());
                        if (ttpAchievement != null) {
                            ttpAchievement.setCurrentSteps(achievement.getCurrentSteps());
                            ttpAchievement.setTotalSteps(achievement.getTotalSteps());
                            ttpAchievement.setIncremental(true);
                        }
                    }
                }
                // Also reached when the buffer is null, so sign-in still finishes without step
                // data.
                finishSignIn();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "requestAchievements::load::onFailure:", e);
                // A load failure can re-trigger sign-in or report sign-in failure instead of
                // finishing; any other failure reports sign-in failure too.
                if (!handleSignInRequiredException(e))
                    onSignInFail();
            }
        });
    }

    /**
     * A duplicate ID in the config overwrites the earlier entry in the matching map, so an entry
     * can end up reachable by one ID but not the other.
     */
    private void setupAchievements() {
        mAchievements = new HashMap<>();
        mGoogleAchievements = new HashMap<>();
        try {
            JSONArray achievementsArray = mConfig.getJSONArray("achievements");
            for (int i = 0; i < achievementsArray.length(); i++) {
                TTPAchievement ttpAchievement = new TTPAchievement(achievementsArray.getJSONObject(i));
                mAchievements.put(ttpAchievement.getGameId(), ttpAchievement);
                mGoogleAchievements.put(ttpAchievement.getGoogleId(), ttpAchievement);
            }
        } catch (JSONException e) {
            Log.e(TAG, "setupAchievements", e);
        }
    }

    /**
     * Follows the same loading rules as setupAchievements, applied to the "leaderboards" array.
     */
    private void setupLeaderboards() {
        mLeaderboards = new HashMap<>();
        mGoogleLeaderboards = new HashMap<>();
        try {
            JSONArray leaderboardArray = mConfig.getJSONArray("leaderboards");
            for (int i = 0; i < leaderboardArray.length(); i++) {
                TTPLeaderboard ttpLeaderboard = new TTPLeaderboard(leaderboardArray.getJSONObject(i));
                mLeaderboards.put(ttpLeaderboard.getGameId(), ttpLeaderboard);
                mGoogleLeaderboards.put(ttpLeaderboard.getGoogleId(), ttpLeaderboard);
            }
        } catch (JSONException e) {
            Log.e(TAG, "setupLeaderboards", e);
        }
    }

    /**
     * Looks up by game ID only. An unknown ID or a JSON failure returns an empty string rather
     * than null.
     */
    public String getAchievementInfo(String achievementID) {
        if (mAchievements != null && mAchievements.containsKey(achievementID)) {
            try {
                return mAchievements.get(achievementID).toJson().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Iterates the game-ID map, so the array follows HashMap order and entries sharing a game ID
     * appear only once.
     */
    public String getAllAchievements() {
        JSONArray array = new JSONArray();
        for (TTPAchievement achievement: mAchievements.values()) {
            try {
                array.put(achievement.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("5.2.0.0.1");
    }

    @Override
    public boolean isSignedIn() {
        return mTTPGoogleSignInService.isSignedIn();
    }

    /**
     * Clearing both pending flags stops a later successful sign-in from opening a screen that was
     * requested before a failed attempt.
     */
    @Override
    public void onSignInFail() {
        Log.d(TAG, "onSignInFail: ");
        leaderboardSignIn = false;
        achievementsSignIn = false;
        if (mDelegate != null) {
            mDelegate.onSignIn(false);
        }
    }

    @Override
    public void onSignInSuccess(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "onSignInSuccess: ");
        // The clients are rebuilt for the account on every success, then step data is loaded; the
        // delegate learns of success only after that load, through finishSignIn.
        mAchievementsClient = Games.getAchievementsClient(mActivity, googleSignInAccount);
        mLeaderboardsClient = Games.getLeaderboardsClient(mActivity, googleSignInAccount);
        requestAchievements();
    }

    @Override
    public void onSignOut() {
        if (mDelegate != null) {
            mDelegate.onSignOut();
        }
    }

    /**
     * Progress is a percentage. Incremental achievements get the step difference toward the
     * rounded target, and others unlock once progress reaches 100. Example: total 20, current 5,
     * progress 50 gives target 10, an increment of 5, and a stored current of 10.
     */
    @Override
    public void reportProgress(String gameAchievementId, double progress) {
        if (!enabled()) {
            return;
        }
        if (isSignedIn()) {
            Log.d(TAG, "reportProgress::achievementID: " + gameAchievementId + " progress: " + progress);
            // The game ID is tried first, then the Google ID, so either form is accepted.
            TTPAchievement ttpAchievement = mAchievements.get(gameAchievementId);
            if (ttpAchievement == null) {
                ttpAchievement = mGoogleAchievements.get(gameAchievementId);
            }
            if (ttpAchievement != null) {
                if (ttpAchievement.isIncremental()) {
                    int targetSteps = calculateTargetSteps(ttpAchievement.getTotalSteps(), progress);
                    int increment = calculateProgress(ttpAchievement.getCurrentSteps(), targetSteps);
                    // Play Games takes only positive steps; a lower or equal target changes nothing.
                    if (increment > 0) {
                        mAchievementsClient.increment(ttpAchievement.getGoogleId(), increment);
                        // The target is stored locally without waiting for the increment result,
                        // so the next call measures from it.
                        ttpAchievement.setCurrentSteps(targetSteps);
                    }
                } else {
                    if (progress >= 100) {
                        mAchievementsClient.unlock(ttpAchievement.getGoogleId());
                    }
                }
            }
        }
    }

    public void resetAllAchievements() {
        // Not implemented on Android.
    }

    /**
     * An ID found in neither map is ignored; a known leaderboard's score is submitted under its
     * Google ID.
     */
    @Override
    public void setPlayerScore(long score, String leaderboardId) {
        if (!enabled()) {
            return;
        }
        if (isSignedIn()) {
            Log.d(TAG, "setPlayerScore::leaderboardId: " + leaderboardId + " score: " + score);
            TTPLeaderboard ttpLeaderboard = mLeaderboards.get(leaderboardId);
            if (ttpLeaderboard == null) {
                ttpLeaderboard = mGoogleLeaderboards.get(leaderboardId);
            }
            if (ttpLeaderboard != null) {
                mLeaderboardsClient.submitScore(ttpLeaderboard.getGoogleId(), score);
            }
        }
    }

    /**
     * Depends only on whether the sign-in service is enabled, not on the current sign-in state.
     */
    @Override
    public boolean shouldShowSignInButton() {
        Log.d(TAG, "shouldShowSignInButton: ");
        return enabled();
    }

    /**
     * When signed out, this records a pending request and forces sign-in, and finishSignIn calls
     * this method again after achievements load. A failure with an unhandled status is only
     * logged.
     */
    @Override
    public void showAchievements() {
        if (!enabled()) {
            return;
        }

        Log.d(TAG, "showAchievements: ");
        if (isSignedIn()) {
            mAchievementsClient.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    mActivity.startActivityForResult(intent, RC_GAMES);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "showAchievements::onFailure:", e);
                    handleSignInRequiredException(e);
                }
            });
        } else {
            achievementsSignIn = true;
            signIn(true);
        }
    }

    @Override
    public void showLeaderboard(String leaderboardId) {
        if (!enabled()) {
            return;
        }

        // Both listeners are shared by the single-leaderboard and all-leaderboards requests below.
        OnSuccessListener<Intent> intentOnSuccessListener = new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                mActivity.startActivityForResult(intent, RC_GAMES);
            }
        };

        OnFailureListener onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "showLeaderboard::onFailure:", e);
                handleSignInRequiredException(e);
            }
        };

        Log.d(TAG, "showLeaderboard::leaderboardId: " + leaderboardId);
        if (isSignedIn()) {
            TTPLeaderboard ttpLeaderboard = null;
            // A null or unknown ID falls through to the all-leaderboards screen.
            if (leaderboardId != null) {
                ttpLeaderboard = mLeaderboards.get(leaderboardId);
                if (ttpLeaderboard == null) {
                    ttpLeaderboard = mGoogleLeaderboards.get(leaderboardId);
                }
            }
            if (ttpLeaderboard != null) {
                mLeaderboardsClient.getLeaderboardIntent(ttpLeaderboard.getGoogleId()).addOnSuccessListener(intentOnSuccessListener).addOnFailureListener(onFailureListener);
            } else {
                mLeaderboardsClient.getAllLeaderboardsIntent().addOnSuccessListener(intentOnSuccessListener).addOnFailureListener(onFailureListener);
            }
        } else {
            leaderboardSignIn = true;
            // The ID is kept so finishSignIn can reopen the same leaderboard, or the full list
            // when it is null.
            leaderboardSignInId = leaderboardId;
            signIn(true);
        }
    }

    /**
     * When disabled, the delegate hears of failure at once. When already signed in, it hears of
     * success without reloading achievements, so no pending screen is opened from here.
     */
    @Override
    public void signIn(boolean force) {
        Log.d(TAG, "signIn::force: " + force);
        if (!enabled()) {
            if (mDelegate != null) {
                mDelegate.onSignIn(false);
            }
            return;
        }

        if (isSignedIn()) {
            if (mDelegate != null) {
                mDelegate.onSignIn(true);
            }
        } else {
            mTTPGoogleSignInService.signIn(force);
        }
    }

    /**
     * No delegate call is made here; sign-out reaches the delegate only through the onSignOut
     * callback.
     */
    @Override
    public void signOut() {
        mTTPGoogleSignInService.signOut();
    }
}
