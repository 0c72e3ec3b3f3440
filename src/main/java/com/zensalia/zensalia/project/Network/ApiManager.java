/*
 * Wraps the app's backend HTTP calls in one shared, eagerly created singleton, along with the
 * OAuth tokens and the user id those calls depend on. Tokens and the user id are cached in fields
 * and written through to the obscured "cc_common" preferences, so a getter can reload them after a
 * restart. Per-user values such as score, badge count and the is_fb_user flag live in a separate
 * "CCUser_" + userId preferences file, so getUserId must resolve before those files are opened.
 * Login and token refresh each chain into getUserInfo, which sets the user and user id that later
 * calls read. Every request runs asynchronously and reports back through an overload of
 * CompletionHandlerInterface.handle or handleData.
 */
package com.zensalia.zensalia.project.Network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.activities.LoginActivity;
import com.zensalia.zensalia.project.data.FavoritesDB;
import com.zensalia.zensalia.project.data.ObscuredSharedPreferences;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;
import com.zensalia.zensalia.project.models.Song;
import com.zensalia.zensalia.project.models.StyleSelection;
import com.zensalia.zensalia.project.models.TagSelection;
import com.zensalia.zensalia.project.models.User;
import com.zensalia.zensalia.project.tools.FunctionTools;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds mutable shared state: the token and id fields, plus the public in-progress flags. Every
 * caller goes through getInstance and so sees the same values.
 */
public class ApiManager {

    /**
     * Created when the class loads, so getInstance never returns null and needs no lazy-init
     * check.
     */
    private static ApiManager ourInstance = new ApiManager();

    /**
     * Both values are sent as form body parameters on the password and refresh_token grants to the
     * /oauth/v2/token endpoint in login and refreshTokens.
     */
    private String clientID = "YOUR_CLIENT_ID";
    private String clientSecret = "YOUR_CLIENT_SECRET";
    /**
     * An empty string means "not loaded yet". The matching getters read preferences only while the
     * field is null or empty. Once a value is cached, the preference is not read again until a
     * setter or disconnect changes the field.
     */
    private String accessToken = "";
    private String refreshToken = "";
    private String userId = "";

    /**
     * Set by getUserInfo from the server response and cleared by disconnect. saveScore reads it as
     * a fallback score and updates its score when it is non-null.
     */
    private User user;

    /**
     * isLogging and isRefreshing are raised at the start of login and refreshTokens. Every
     * success, failure and parse-error branch of those calls lowers them again, and so does
     * disconnect. Callers can read them to avoid starting a second token request while one is
     * still running.
     */
    public Boolean isLogging = false, isRefreshing = false, fetchingTags = false;

    public static ApiManager getInstance() {
        return ourInstance;
    }

    public User getUser() {
        return user;
    }
    public void setUser(User user) {
        this.user = user;
    }


    /**
     * The flag is stored per user, so it is only meaningful after getUserId has a value. It
     * defaults to false when nothing has been stored for that user.
     */
    public Boolean getIsFbUser(Context context) {
        ObscuredSharedPreferences scPrefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("CCUser_"+getUserId(context), Context.MODE_PRIVATE));
        return scPrefs.getBoolean("is_fb_user", false);
    }
    /**
     * Writes to the same per-user file that getIsFbUser reads. The user id must already be set, or
     * the flag lands in a file that a later user id will not match.
     */
    public void setIsFbUser(Boolean isFbUser, Context context) {
        ObscuredSharedPreferences scPrefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("CCUser_"+getUserId(context), Context.MODE_PRIVATE));
        scPrefs.edit().putBoolean("is_fb_user", isFbUser).apply();
    }

    /**
     * Lazily loads the token from "cc_common" when the cache is empty. If nothing is stored, the
     * field keeps its current value. Callers build "Bearer " + this value, so with no stored token
     * the header carries an empty token.
     */
    public String getAccessToken(Context context) {
        if (accessToken == null || accessToken.isEmpty()) {
            Log.d("CHECKUSER", "GETACCESSTOKEN WITH USERID = "+getUserId(context));
            ObscuredSharedPreferences scPrefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
            String tmp = scPrefs.getString("access_token", null);
            // A missing preference comes back as null. The null check keeps the field from
            // changing from an empty string to null.
            if (tmp != null) {
                accessToken = tmp;
            }

        }
        return accessToken;
    }
    /**
     * Persists first, then updates the cache, so a later getAccessToken returns this value without
     * touching preferences. apply() writes asynchronously, but the in-memory field is already
     * current.
     */
    public void setAccessToken(String accessToken, Context context) {
        Log.d("CHECKUSER", "STORE ACCESS TOKEN WITH USERID = "+getUserId(context));
        ObscuredSharedPreferences scPrefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
        scPrefs.edit().putString("access_token", accessToken).apply();
        this.accessToken = accessToken;
    }
    /**
     * Same lazy-load pattern as getAccessToken, reading the "refresh_token" key. refreshTokens
     * calls it to fill the refresh_token body parameter.
     */
    public String getRefreshToken(Context context) {
        if (refreshToken == null || refreshToken.isEmpty()) {
            ObscuredSharedPreferences scPrefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
            String tmp = scPrefs.getString("refresh_token", null);
            if (tmp != null) {
                refreshToken = tmp;
            }
        }

        return refreshToken;
    }
    /**
     * Called from login and refreshTokens right after setAccessToken. The new pair is therefore
     * stored together before getUserInfo runs.
     */
    public void setRefreshToken(String refreshToken, Context context) {
        ObscuredSharedPreferences scPrefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
        scPrefs.edit().putString("refresh_token", refreshToken).apply();
        this.refreshToken = refreshToken;
    }

    /**
     * Called by getUserInfo with the server's user id. From then on, every "CCUser_" + userId
     * preference file resolves to this user.
     */
    public void setUserId(String userId, Context context) {
        ObscuredSharedPreferences scPrefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
        scPrefs.edit().putString("user_id", userId).apply();
        this.userId = userId;
    }
    /**
     * Unlike the token getters, the stored value defaults to "" rather than null. This method
     * therefore never returns null unless setUserId was given null and nothing usable is stored.
     */
    public String getUserId(Context context) {
        if (userId == null || userId.isEmpty()) {
            ObscuredSharedPreferences scPrefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
            userId = scPrefs.getString("user_id", "");
        }
        return userId;
    }

    /**
     * Fetches the versions document, then does three things: flags the styles/tags data for reload
     * when its version changed, applies the badge settings through checkBadgeValues, and reports
     * to the completion handler. A JSON parse error or a network error yields false. If the
     * response object is null, no completion call is made.
     */
    public void checkVersions(final Activity activity, final CompletionHandlerInterface completion) {
        AndroidNetworking.get(Constants.versionsUrl)
                .setTag("CHECK VERSIONS")
                .setPriority(Priority.HIGH)
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only a non-null response is processed. The null case falls through
                        // without calling completion.
                        if (response != null) {
                            try {
                                String version = response.getString("android_app_version");
                                String stylesTagVersion = response.getString("styles_tags_version");
                                ObscuredSharedPreferences scPrefs = new ObscuredSharedPreferences(activity, activity.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
                                // "0" is the stored default, so the first run after install, or
                                // after disconnect clears "cc_common", differs from any server
                                // value other than "0".
                                String prevStylesTagsVersion = scPrefs.getString("stylesTagsVersion", "0");
                                Log.d("debugstylesversion", "stylesTagsVersion = " + prevStylesTagsVersion + " vs styles_tags_version = " + stylesTagVersion);
                                // The refresh is forced when the version string changed or when no
                                // styles are loaded in memory. Example: stored "4" and server "5"
                                // sets stylesTagsRefresh to true and stores "5". Stored "5",
                                // server "5" and a non-empty style list changes nothing. This
                                // method only ever sets the flag to true.
                                if (!stylesTagVersion.equals(prevStylesTagsVersion) || StyleSelection.getInstance().getStyles().size() == 0) {
                                    scPrefs.edit().putBoolean("stylesTagsRefresh", true).apply();
                                    scPrefs.edit().putString("stylesTagsVersion", stylesTagVersion).apply();
                                }
                                // Get Badge values
                                Log.d("CHECKVERSION", response.toString());
                                // checkBadgeValues catches its own JSONException. A malformed
                                // badge field therefore does not stop the completion call below
                                // it.
                                checkBadgeValues(response, scPrefs, activity);

                                // Answered once, with the values stored: true when a newer app version exists.
                                completion.handle(FunctionTools.versionCompare("3.0.6", version) < 0, (ANError) null);
                            } catch (JSONException e) {
                                // A missing android_app_version or styles_tags_version key ends
                                // here. No badge values are saved and the handler receives false
                                // with no error.
                                Log.d("debugstylesversion", "jsonexception");
                                e.printStackTrace();
                                completion.handle(false, (ANError) null);
                            }
                        }
                    }
                    // A transport or HTTP failure passes the library's ANError through with false,
                    // so callers can tell it apart from a parse failure, which reports a null
                    // error.
                    @Override
                    public void onError(ANError error) {
                        completion.handle(false, error);
                    }
                });
    }

    /**
     * Copies the badge and points settings from the versions response into "cc_common". Once per
     * new reset date it also resets the user's badge counter and shows a start dialog. The puts
     * run in order, so a missing key stops the rest. Example: if points_rating is absent, only
     * badge_active has been saved.
     */
    private void checkBadgeValues(JSONObject response, final SharedPreferences scPrefs, final Activity activity) {
        try {
            // JSONObject.getBoolean throws when the key is absent, sending control to the catch
            // block before anything else is stored.
            final Boolean badgeActive = response.getBoolean("badge_active");
            scPrefs.edit().putBoolean("badge_active", badgeActive).apply();
            final int pointsRating = response.getInt("points_rating");
            int pointsListening = response.getInt("points_listening");
            scPrefs.edit().putInt("points_rating", pointsRating).apply();
            scPrefs.edit().putInt("points_listening", pointsListening).apply();
            final int rating_goal = response.getInt("rating_goal");
            int badge_reset_value = response.getInt("badge_reset_value");
            String badge_reset_date = response.getString("badge_reset_date");
            // An empty default means "never reset". The condition below then treats the first
            // badge_reset_date seen as new.
            String prevBadgeResetDate = scPrefs.getString("badge_reset_date", "");
            Log.d("badge", "YAhou");
            // Three things must hold: the badge is active, the server date differs from the last
            // one handled (or none was handled), and a user id is cached in the field. This reads
            // the field directly rather than getUserId, so it needs an earlier load or login in
            // this process. Storing the date inside this branch makes the dialog appear once per
            // distinct reset date.
            if (badgeActive && (prevBadgeResetDate.isEmpty() || !prevBadgeResetDate.equals(badge_reset_date)) && !userId.isEmpty()) {
                Log.d("badge", "YEAH");
                // The counter lives in the per-user file, the same one incrementBadgeRatingNb and
                // getUserInfo write. Setting it to badge_reset_value restarts the count for the
                // new period.
                ObscuredSharedPreferences userPrefs = new ObscuredSharedPreferences(activity, activity.getSharedPreferences("CCUser_"+userId, Context.MODE_PRIVATE));
                userPrefs.edit().putInt("badgeRatingNb", badge_reset_value).apply();
                scPrefs.edit().putString("badge_reset_date", badge_reset_date).apply();
                // Posting to the main looper keeps the inflation and dialog.show() on the UI
                // thread, whichever thread delivered the network response. The 300 ms delay is
                // passed to postDelayed in milliseconds.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // rating_goal is captured as a final local, so the Runnable formats the
                        // string with the goal from this response even after the method has
                        // returned.
                        String body = activity.getString(R.string.badge_start_body, rating_goal);
                        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                        // The activity's main_layout is passed only as the inflation parent, with
                        // attachToRoot false. It supplies layout params without adding the view to
                        // the activity.
                        ViewGroup viewGroup = activity.findViewById(R.id.main_layout);
                        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.dialog_badge_start, viewGroup, false);
                        TextView text = dialogView.findViewById(R.id.dialog_body);
                        text.setText(body);
                        Button button = dialogView.findViewById(R.id.dialog_button);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        // The dialog is shown only when it has a window and the activity is not
                        // finishing. If the activity is closing during the delay, nothing is
                        // displayed, but the reset date has already been stored, so this date will
                        // not trigger the dialog again.
                        if (dialog.getWindow() != null) {
                            if (!activity.isFinishing()) {
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setView(dialogView);
                                dialog.show();
                            }
                        }
                    }
                }, 300);
            }
            // Reached only if every read above succeeded. It runs whether or not the badge branch
            // was taken, so the goal is refreshed on every successful check.
            scPrefs.edit().putInt("rating_goal", rating_goal).apply();
        } catch (JSONException e) {
            Log.d("debugstylesversion", "jsonexception");
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget PUT carrying the email as a query parameter. The outcome is only logged, and
     * no completion handler exists to notify.
     */
    public void putChallengeSucceed(String email, final Context context) {
        AndroidNetworking.put(Constants.challengeSucceedUrl)
                .setPriority(Priority.HIGH)
                .setTag("PUT CHALLENGE SUCCEED")
                .addQueryParameter("email", email)
                .addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        Log.d("putChallengeSucceed", "success");
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d("putChallengeSucceed", "error");
                    }
                });
    }

    /**
     * Performs the OAuth password grant, stores both returned tokens, then loads the user profile.
     * The completion handler receives true only after getUserInfo also succeeds, so a caller's
     * success means tokens, user and user id are all in place. isLogging stays true until one of
     * the four exit branches clears it.
     */
    public void login(final String username, final String password, final CompletionHandlerInterface completion, final Context context) {
        // Raised before the request is queued, so other code sees a login in progress even during
        // the network round-trip.
        isLogging = true;
        String url = String.format("%s/oauth/v2/token", Constants.baseUrl);
        AndroidNetworking.post(url)
                .setTag("Login")
                .addBodyParameter("client_id", clientID)
                .addBodyParameter("client_secret", clientSecret)
                .addBodyParameter("grant_type", "password")
                .addBodyParameter("username", username)
                .addBodyParameter("password", password)
                .setPriority(Priority.HIGH)
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("LOGIN", "DONE");
                            // The fields are assigned before the emptiness check. If the server
                            // returns an empty token, the field is left empty, and the next
                            // getAccessToken call falls back to the token stored in preferences.
                            accessToken = response.getString("access_token");
                            refreshToken = response.getString("refresh_token");

                            // Both tokens must be non-empty. An empty access or refresh token ends
                            // the login as a failure with no error object.
                            if (!accessToken.isEmpty() && !refreshToken.isEmpty()) {
                                setAccessToken(accessToken, context);

                                setRefreshToken(refreshToken, context);

                                // getUserInfo sends the token just stored, because setAccessToken
                                // updated the cached field that getAccessToken returns. isLogging
                                // is cleared only when this nested call answers, so the flag
                                // covers both requests.
                                getUserInfo(new CompletionHandlerInterface() {
                                    @Override
                                    public void handle(Boolean result, ANError error) {
                                        super.handle(result, error);
                                        isLogging = false;
                                        if (result && error == null) {
                                            completion.handle(true, (ANError) null);
                                        } else {
                                            completion.handle(false, error);
                                        }
                                    }
                                }, context);
                            } else {
                                // The server answered but gave an empty token. This is reported
                                // like a parse failure, as false with a null error.
                                isLogging = false;
                                completion.handle(false, (ANError) null);
                            }
                        } catch (JSONException e) {
                            // A missing access_token or refresh_token key ends here, after
                            // isLogging is cleared. The tokens already held in preferences are not
                            // touched.
                            isLogging = false;
                            completion.handle(false, (ANError) null);
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        // The flag is cleared before the handler runs, so a handler that retries
                        // login does not see a stale in-progress state.
                        isLogging = false;
                        completion.handle(false, error);
                        Log.d("LOGIN", "FAIL with error = "+error.getMessage());
                    }
                });
    }

    /**
     * Sends the user id and token as query parameters. On a "Success" result, the server's email
     * and password are passed to the four-argument handle overload. This method stores no tokens
     * itself.
     */
    public void facebookLogin(String userID, String fbAccessToken, final CompletionHandlerInterface completion) {
        AndroidNetworking.post(Constants.fbLogin)
                .setTag("FB LOGIN")
                .addQueryParameter("userID", userID)
                .addQueryParameter("token", fbAccessToken)
                .setPriority(Priority.HIGH)
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("FB LOGIN ", "DONE");
                        try {
                            // Only the first array element is read. An empty array makes
                            // getJSONObject(0) throw, and that reports false through the catch
                            // below.
                            JSONObject json = response.getJSONObject(0);
                            // The comparison is case-sensitive and exact, so any other result
                            // string, such as "success", is treated as failure with null email and
                            // password.
                            if (json.getString("result").equals("Success")) {
                                String email = json.getString("Email");
                                String password = json.getString("Password");
                                completion.handle(true, null, email, password);
                            } else {
                                completion.handle(false, null, null, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("FB LOGIN ", "FAIL with JSON EXCEPTION");
                            completion.handle(false, null, null, null);
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        completion.handle(false, error, null, null);
                        Log.d("FB LOGIN ", "FAIL with error = "+error.getMessage());
                    }
                });
    }

    /**
     * Exchanges the stored refresh token for a new token pair, then reloads the user through
     * getUserInfo, the same chain as login. isRefreshing guards the whole chain. Each outcome is
     * also logged as an Answers custom event: success, an unknown (parse) error, or a network
     * failure.
     */
    public void refreshTokens(final CompletionHandlerInterface completion, final Context context) {
        isRefreshing = true;
        String url = String.format("%s/oauth/v2/token", Constants.baseUrl);
        AndroidNetworking.post(url)
                .setTag("REFRESH TOKEN")
                .addBodyParameter("client_id", clientID)
                .addBodyParameter("client_secret", clientSecret)
                .addBodyParameter("grant_type", "refresh_token")
                .addBodyParameter("refresh_token", getRefreshToken(context))
                .setPriority(Priority.HIGH)
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("REFRESH TOKEN", "DONE");
                            // As in login, the fields change before validation. An empty value
                            // therefore falls back to the stored token on the next getAccessToken
                            // call.
                            accessToken = response.getString("access_token");
                            refreshToken = response.getString("refresh_token");

                            if (!accessToken.isEmpty() && !refreshToken.isEmpty()) {
                                // The success event is logged as soon as both tokens are
                                // non-empty, before the user profile has been fetched.
                                Answers.getInstance().logCustom(new CustomEvent("CCAPIManager")
                                        .putCustomAttribute("RefreshStatus", "Success"));
                                setAccessToken(accessToken, context);

                                setRefreshToken(refreshToken, context);

                                // The caller's completion waits for the profile request. A refresh
                                // whose token call succeeds but whose getUserInfo fails is
                                // reported as false with that request's error.
                                getUserInfo(new CompletionHandlerInterface() {
                                    @Override
                                    public void handle(Boolean result, ANError error) {
                                        super.handle(result, error);
                                        isRefreshing = false;
                                        if (result && error == null) {
                                            completion.handle(true, (ANError) null);
                                        } else {
                                            completion.handle(false, error);
                                        }
                                    }
                                }, context);
                            } else {
                                isRefreshing = false;
                                completion.handle(false, (ANError) null);
                            }
                        } catch (JSONException e) {
                            // A missing token key gives a false result with no error object, which
                            // callers can tell apart from a network failure carrying an ANError.
                            Answers.getInstance().logCustom(new CustomEvent("CCAPIManager")
                                    .putCustomAttribute("RefreshStatus", "Unknown Error"));
                            isRefreshing = false;
                            completion.handle(false, (ANError) null);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // The flag is cleared before the handler runs, so a handler that falls
                        // back to a fresh login sees no refresh in progress.
                        isRefreshing = false;
                        completion.handle(false, error);
                        Answers.getInstance().logCustom(new CustomEvent("CCAPIManager")
                                .putCustomAttribute("RefreshStatus", "Failure"));
                        Answers.getInstance().logCustom(new CustomEvent("CCAPIManager")
                                .putCustomAttribute("RefreshStatusError", "?"));
                        Log.d("REFRESH TOKEN", "FAIL with error = "+error.getMessage());
                    }
                });
    }

    /**
     * Fetches the signed-in user with the current bearer token and builds a User from the JSON
     * array. It then caches the user id and copies the server's score and badge count into that
     * user's preference file, so local counters restart from server values after each login or
     * refresh.
     */
    public void getUserInfo(final CompletionHandlerInterface completion, final Context context) {
        AndroidNetworking.get(Constants.userUrl)
                .setTag("GET USER INFO")
                .setPriority(Priority.MEDIUM)
                .addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("GET USER INFO", "DONE with response = "+response.toString());
                        // The whole array goes to the User constructor. The user field is replaced
                        // before the user id is derived from it.
                        user = new User(response);
                        userId = String.valueOf(user.getId());
                        // Sets the field and "cc_common" together. Every "CCUser_" file opened
                        // afterwards, including the one just below, uses this id.
                        setUserId(userId, context);

                        // These writes overwrite any locally accumulated score and badgeRatingNb
                        // with the server's values.
                        ObscuredSharedPreferences scPrefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("CCUser_"+userId, Context.MODE_PRIVATE));
                        scPrefs.edit().putInt("score", user.getScore()).apply();
                        scPrefs.edit().putInt("badgeRatingNb", user.getBadgeRatingNb()).apply();
                        completion.handle(true, (ANError) null);
                    }
                    @Override
                    public void onError(ANError error) {
                        completion.handle(false, error);
                        Log.d("GET USER INFO", "FAIL with error = "+error.getMessage());
                        Answers.getInstance().logCustom(new CustomEvent("UserInfoView")
                                .putCustomAttribute("GetUserInfo", "Failure"));
                    }
                });
    }

    /**
     * Requests the next song to rate, filtered by the current style and tag selections sent as
     * query parameters. Caching is disabled and only a network response is accepted, so each call
     * asks the server again rather than replaying the previous song.
     */
    public void getRatingSong(final CompletionHandlerInterface completion, final Context context) {
        Map<String, String> styleParam = StyleSelection.getInstance().getSelectionAsParameter();
        Map<String, String> tagParam = TagSelection.getInstance().getSelectionAsParameter();
        // Both selection maps are read when the request is built. Changing a selection later does
        // not affect a request already queued.
        AndroidNetworking.get(Constants.ratingUrl)
                .setPriority(Priority.HIGH)
                .setTag("GETRATING")
                .addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .addQueryParameter(styleParam)
                .addQueryParameter(tagParam)
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("GETRATING", "DONE with response = "+response.toString());
                        try {
                            // Only the first element becomes the Song. An empty array throws here
                            // and is reported through the catch below.
                            Song toRate = new Song(response.getJSONObject(0));
                            completion.handle(toRate, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse failure returns a null Song with a null error. A network
                            // failure returns a null Song with the ANError, which is how callers
                            // tell the two apart.
                            completion.handle((Song) null, null);
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        completion.handle((Song) null, error);
                        Log.d("GETRATING", "FAIL with error = "+error.getMessage());
                    }
                });
    }

    /**
     * Sends the rating as query parameters, together with the same style and tag selection
     * parameters that getRatingSong uses. Any HTTP response delivered to onResponse counts as
     * success. The response body is not inspected.
     */
    public void putRatingSong(String songID, String rating, String ratingTime, final CompletionHandlerInterface completion, Context context) {
        Map<String, String> styleParam = StyleSelection.getInstance().getSelectionAsParameter();
        Map<String, String> tagParam = TagSelection.getInstance().getSelectionAsParameter();
        Log.d("SONG ID PARAM ", songID);
        Log.d("RATING PARAM ", rating);
        Log.d("RATINGTIME PARAM ", ratingTime);
        // Uses the same ratingUrl as getRatingSong. PUT submits a rating, while GET fetches the
        // next song.
        AndroidNetworking.put(Constants.ratingUrl)
                .setPriority(Priority.HIGH)
                .setTag("PUT RATING SONG")
                .addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .addQueryParameter("songId", songID)
                .addQueryParameter("rating", rating)
                .addQueryParameter("ratingTime", ratingTime)
                .addQueryParameter(tagParam)
                .addQueryParameter(styleParam)
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        Log.d("PUT RATING", "DONE with response = "+response.toString());
                        // The boolean overload is chosen by the (ANError) null cast, because
                        // several handle overloads accept a null second argument.
                        completion.handle(true, (ANError) null);
                    }

                    @Override
                    public void onError(ANError anError) {
                        completion.handle(false, anError);
                        Log.d("PUT RATING", "FAIL with error = "+anError.getMessage());

                    }
                });
    }

    /**
     * Loads three song lists in one request and returns them in a fixed order: index 0 playlist, 1
     * charts, 2 digest. While parsing, it starts Picasso fetches for each song's cover so images
     * are cached before they are shown.
     */
    public void getPlaylists(final CompletionHandlerInterface completion, final Context context) {
        final Map<String, String> styleParam = StyleSelection.getInstance().getSelectionAsParameter();
        final Map<String, String> tagParam = TagSelection.getInstance().getSelectionAsParameter();
        AndroidNetworking.get(Constants.playlistsUrl)
                .setPriority(Priority.HIGH)
                .addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .addQueryParameter(styleParam)
                .addQueryParameter(tagParam)
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("GETPLAYLISTS", "DONE with response = "+response.toString());
                        final ArrayList<ArrayList<Song>> playlists = new ArrayList<ArrayList<Song>>();
                        try {
                            // All three arrays are read before any parsing. If any key is missing,
                            // the exception skips the loops and the handler receives an empty
                            // outer list.
                            final JSONArray playlist = response.getJSONArray("playlist");
                            final JSONArray charts = response.getJSONArray("charts");
                            final JSONArray digest = response.getJSONArray("digest");

                            // This order sets the indices of the delivered lists and the meaning
                            // of k below, where k equal to 0 is the playlist array.
                            final ArrayList<JSONArray> items = new ArrayList<JSONArray>();
                            items.add(playlist);
                            items.add(charts);
                            items.add(digest);

                            // k counts the arrays processed: 0 for playlist, 1 for charts, 2 for
                            // digest.
                            Integer k = 0;
                            for (JSONArray item : items) {
                                final ArrayList<Song> plitem = new ArrayList<Song>();
                                for(int i=0; i < item.length(); i++) {
                                    JSONObject song = item.getJSONObject(i);
                                    Song toSong = new Song(song);
                                    plitem.add(toSong);
                                    final String url = Constants.coverUrl + toSong.getCoverPicture();

                                    // fetch() only warms Picasso's cache and binds to no view.
                                    // Cover URLs are formed by appending getCoverPicture() to
                                    // Constants.coverUrl.
                                    Picasso.with(context).load(url).fetch();
                                    // Also preload the large covers of the first playlist songs
                                    if (k == 0 && i < 4) {
                                        Picasso.with(context).load(url.replace("cover_small", "cover_large")).fetch();
                                    }
                                }
                                // k is advanced before the inner list is added. An exception
                                // inside the inner loop skips both, so a partially parsed array is
                                // dropped entirely.
                                k += 1;
                                // Example: if charts song 3 fails to parse, playlists holds only
                                // the complete playlist list, and the delivered list has size 1
                                // instead of 3.
                                playlists.add(plitem);
                            }
                        } catch (JSONException e) {
                            // Whatever was parsed so far is still delivered
                        }
                        // Called with whatever lists were completed and a null error, including an
                        // empty outer list when a key is missing. Callers must check the size
                        // rather than assume three entries.
                        completion.handleData(playlists, null);
                    }
                    @Override
                    public void onError(ANError error) {
                        // A network failure is the only case that delivers a null list. A parse
                        // failure still delivers a non-null list.
                        completion.handleData(null, error);
                        Log.d("GETPLAYLISTS", "FAIL with error = "+error.getMessage());

                    }
                });
    }
    /**
     * Fetches the charts list alone, with the style and tag filters as query parameters and
     * caching disabled. Each array element becomes a Song in response order.
     */
    public void getCharts(final CompletionHandlerInterface completion, final Context context) {
        Map<String, String> styleParam = StyleSelection.getInstance().getSelectionAsParameter();
        Map<String, String> tagParam = TagSelection.getInstance().getSelectionAsParameter();
        AndroidNetworking.get(Constants.chartsUrl)
                .setPriority(Priority.HIGH)
                .addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .addQueryParameter(styleParam)
                .addQueryParameter(tagParam)
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("GET CHARTS", "DONE with response = "+response.toString());
                        try {
                            final ArrayList<Song> charts = new ArrayList<>();
                            // Any element that fails to parse discards the whole list, because the
                            // catch replaces it with null instead of returning the songs parsed so
                            // far.
                            for(int i=0; i < response.length(); i++) {
                                JSONObject song = response.getJSONObject(i);
                                Song toSong = new Song(song);
                                charts.add(toSong);
                            }
                            completion.handle(charts, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The raw ArrayList cast selects the list overload of handle. A null
                            // list with a null error signals a parse failure, and a null list with
                            // an ANError signals a network failure.
                            completion.handle((ArrayList) null, null);
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        completion.handle((ArrayList) null, error);
                        Log.d("GET CHARTS", "FAIL with error = "+error.getMessage());

                    }
                });
    }

    /**
     * Same request and parse pattern as getCharts, against playlistUrl. It returns one Song list
     * in response order, or null with or without an error.
     */
    public void getPlaylist(final CompletionHandlerInterface completion, final Context context) {
        Map<String, String> styleParam = StyleSelection.getInstance().getSelectionAsParameter();
        Map<String, String> tagParam = TagSelection.getInstance().getSelectionAsParameter();
        AndroidNetworking.get(Constants.playlistUrl)
                .setPriority(Priority.HIGH).
                addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .addQueryParameter(styleParam)
                .addQueryParameter(tagParam)
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("GET PLAYLIST", "DONE with response = "+response.toString());
                        try {
                            final ArrayList<Song> playlist = new ArrayList<>();
                            for(int i=0; i < response.length(); i++) {
                                JSONObject song = response.getJSONObject(i);
                                Song toSong = new Song(song);
                                playlist.add(toSong);
                            }
                            completion.handle(playlist, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            completion.handle((ArrayList) null, null);
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        completion.handle((ArrayList) null, error);
                        Log.d("GET PLAYLIST", "FAIL with error = "+error.getMessage());

                    }
                });
    }

    /**
     * Same pattern as getCharts, against digestUrl, with the same three outcomes: a full list,
     * null with no error after a parse failure, or null with the ANError.
     */
    public void getDigest(final CompletionHandlerInterface completion, final Context context) {
        Map<String, String> styleParam = StyleSelection.getInstance().getSelectionAsParameter();
        Map<String, String> tagParam = TagSelection.getInstance().getSelectionAsParameter();
        AndroidNetworking.get(Constants.digestUrl)
                .setPriority(Priority.HIGH).
                addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .addQueryParameter(styleParam)
                .addQueryParameter(tagParam)
                .doNotCacheResponse()
                .getResponseOnlyFromNetwork()
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("GET DIGEST", "DONE with response = "+response.toString());
                        try {
                            final ArrayList<Song> digest = new ArrayList<>();
                            for(int i=0; i < response.length(); i++) {
                                JSONObject song = response.getJSONObject(i);
                                Song toSong = new Song(song);
                                digest.add(toSong);
                            }
                            completion.handle(digest, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            completion.handle((ArrayList) null, null);
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        completion.handle((ArrayList) null, error);
                        Log.d("GET CHARTS", "FAIL with error = "+error.getMessage());

                    }
                });
    }

    /**
     * Fetches the server's favorites without style or tag filters and without the cache-bypass
     * options used by the other list requests. It parses them into an ordered Song list, with the
     * same null conventions as getCharts.
     */
    public void getFavorites(final CompletionHandlerInterface completion, Context context) {
        AndroidNetworking.get(Constants.favoritesUrl)
                .setPriority(Priority.HIGH)
                .addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("GET FAVORITES", "DONE with response = "+response.toString());
                        try {
                            final ArrayList<Song> favorites = new ArrayList<>();
                            for(int i=0; i < response.length(); i++) {
                                JSONObject song = response.getJSONObject(i);
                                Song toSong = new Song(song);
                                favorites.add(toSong);
                            }
                            completion.handle(favorites, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            completion.handle((ArrayList) null, null);
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        completion.handle((ArrayList) null, error);
                        Log.d("GET FAVORITES", "FAIL with error = "+error.getMessage());

                    }
                });
    }

    /**
     * Uploads the locally stored favorite ids as query parameters. A "TotalPutFavoritesNb" event
     * is logged for every attempt, and a Success or Failure event for each outcome.
     */
    public void putFavorites(final CompletionHandlerInterface completion, final Context context) {
        Answers.getInstance().logCustom(new CustomEvent("Songs")
                .putCustomAttribute("TotalPutFavoritesNb", "putFavorites"));
        // The database is opened and closed synchronously on the calling thread before the request
        // is built, so the parameter map is complete before it is attached.
        FavoritesDB db = new FavoritesDB(context);
        db.open();
        Map<String, String> favorites = db.getIdsAsParameter(context);
        db.close();
        // PUT to the same favoritesUrl that getFavorites reads with GET.
        AndroidNetworking.put(Constants.favoritesUrl)
                .setPriority(Priority.HIGH)
                .addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .addQueryParameter(favorites)
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        Answers.getInstance().logCustom(new CustomEvent("Songs")
                                .putCustomAttribute("putFavorites", "Success"));
                        Log.d("PUT FAVORITES", "DONE with response = "+response.toString());
                        completion.handle(true, (ANError) null);
                    }

                    @Override
                    public void onError(ANError anError) {
                        completion.handle(false, anError);
                        Answers.getInstance().logCustom(new CustomEvent("Songs")
                                .putCustomAttribute("putFavorites", "Failure"));
                        Log.d("PUT FAVORITES", "FAIL with error = "+anError.getMessage());
                    }
                });
    }

    /**
     * Updates the user's name and email as query parameters and the password as a body parameter.
     * The "putUserInfo" Success event is logged for any delivered response, before the body is
     * checked for a logical error.
     */
    public void putUserInfo(String name, String email, String password, final CompletionHandlerInterface completion, final Context context) {
        Answers.getInstance().logCustom(new CustomEvent("UserInfoView")
                .putCustomAttribute("TotalPutUserInfoNb", "putUserInfo"));
        AndroidNetworking.put(Constants.userUrl)
                .setPriority(Priority.LOW)
                .setTag("PUT USER INFO")
                .addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .addQueryParameter("name", name)
                .addQueryParameter("email", email)
                .addBodyParameter("password", password)
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("PUT USER INFO", "DONE with response = "+response.toString());
                        Answers.getInstance().logCustom(new CustomEvent("UserInfoView")
                                .putCustomAttribute("putUserInfo", "Success"));
                        // A fresh ANError is created so that a server-reported error reaches the
                        // handler with a non-null error object, even though no HTTP failure
                        // occurred.
                        ANError error = new ANError();
                        try {
                            JSONObject json = response.getJSONObject(0);
                            // Example: a first element of {"result":"error"} gives false with that
                            // empty ANError. A first element without "result", or with any other
                            // value, counts as success.
                            if (json.has("result") && json.getString("result").equals("error")){
                                completion.handle(false, error);
                            } else {
                                completion.handle(true, (ANError) null);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // An empty array or a non-object first element lands here and reports
                            // false with a null error, unlike the server-reported error path
                            // above.
                            completion.handle(false, (ANError) null);
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        completion.handle(false, error);
                        Answers.getInstance().logCustom(new CustomEvent("UserInfoView")
                                .putCustomAttribute("PutUserInfo", "Failure"));
                        Log.d("PUT USER INFO", "FAIL with error = "+error.getMessage());

                    }
                });
    }

    /**
     * Creates an account, then on a 2xx response logs straight in through login with the email as
     * username. The caller's completion handler is passed through, so it answers once, for the
     * combined register and login.
     */
    public void register(final String name, final String email, final String password, final CompletionHandlerInterface completion, final Context context) {
        AndroidNetworking.post(Constants.registerUrl)
                .setPriority(Priority.HIGH)
                .setTag("REGISTER")
                .addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .addQueryParameter("name", name)
                .addQueryParameter("email", email)
                .addBodyParameter("password", password)
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        Log.d("REGISTER ", "DONE with response = "+response.toString());
                        // When register succeeds, the handler receives login's final result,
                        // including any isLogging updates and the getUserInfo outcome.
                        if (response.isSuccessful()) {
                            login(email, password, completion, context);
                        } else {
                            // A non-2xx reply is turned into an ANError carrying only the HTTP
                            // status. Example: a 409 reply reaches the handler as false with error
                            // code 409.
                            ANError error = new ANError();
                            error.setErrorCode(response.code());
                            completion.handle(false, error);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        completion.handle(false, anError);
                        Log.d("REGISTER ", "FAIL with error = "+anError.getMessage());

                    }
                });
    }

    /**
     * Fire-and-forget update of age and gender, each sent as a decimal string. Failures are only
     * logged and counted as an Answers event, and no completion handler exists.
     */
    public void putBasicInfos(int age, int gender, final Context context) {
        AndroidNetworking.put(Constants.basicInfoUrl)
                .setPriority(Priority.LOW)
                .setTag("PUT BASIC INFOS")
                .addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .addQueryParameter("age", String.valueOf(age))
                .addQueryParameter("gender", String.valueOf(gender))
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        Log.d("PUT BASIC INFOS ", "DONE with response = "+response.toString());
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d("PUT BASIC INFOS ", "FAIL with error = "+anError.getMessage());
                        Answers.getInstance().logCustom(new CustomEvent("UserInfoView")
                                .putCustomAttribute("PutBasicInfo", "Failure"));
                    }
                });

    }

    /**
     * First checks the email with a GET. Only on a 2xx reply does it chain to resetPassword,
     * handing over the same completion handler, so the caller hears either the check's failure or
     * the reset's result.
     */
    public void forgotPassword(final String email, final CompletionHandlerInterface completion) {
        AndroidNetworking.get(Constants.checkEmail)
                .setPriority(Priority.HIGH)
                .setTag("FORGOT PASSWORD")
                .addQueryParameter("email", email)
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        Log.d("FORGOT PASSWORD ", "DONE with response = "+response.toString());
                        // The email is passed to resetPassword as its username parameter.
                        if (response.isSuccessful()) {
                            resetPassword(email, completion);
                        } else {
                            ANError error = new ANError();
                            error.setErrorCode(response.code());
                            completion.handle(false, error);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d("FORGOT PASSWORD ", "FAIL with error = "+anError.getMessage());
                        completion.handle(false, anError);
                    }
                });
    }

    /**
     * Posts the username as a query parameter. Any response delivered to onResponse, whatever its
     * status, is reported as success.
     */
    public void resetPassword(String username, final CompletionHandlerInterface completion) {
        AndroidNetworking.post(Constants.sendEmail)
                .setPriority(Priority.HIGH)
                .setTag("RESET PASSWORD")
                .setExecutor(Executors.newSingleThreadExecutor())
                .addQueryParameter("username", username)
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        Log.d("RESET PASSWORD ", "DONE with response = "+response.toString());
                        // Unlike forgotPassword's check, isSuccessful() is not consulted here.
                        completion.handle(true, (ANError) null);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d("RESET PASSWORD ", "FAIL with error = "+anError.getMessage());
                        completion.handle(false, anError);
                    }
                });
    }

    /**
     * Adds points to the locally stored score and returns the new total. The in-memory user is
     * kept equal to the stored value, so both sources agree after the call.
     */
    public int saveScore(Context context, int scoreToadd) {
        int userScore = 0;
        ObscuredSharedPreferences scPrefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("CCUser_"+getUserId(context), Context.MODE_PRIVATE));
        // The cached user's score is only the default. A score already stored for this user takes
        // priority over it.
        if (user != null) {
            userScore = scPrefs.getInt("score", user.getScore());
        } else {
            userScore = scPrefs.getInt("score", 0);
        }
        // Example: with a stored score of 120 and 5 points to add, 125 is stored and returned.
        // With nothing stored and a user score of 40, the result is 45.
        userScore = userScore + scoreToadd;
        scPrefs.edit().putInt("score", userScore).apply();
        // getUser() returns the same field checked above. A null user skips the in-memory update,
        // and the stored score is still written.
        if (getUser() != null) {
            getUser().setScore(userScore);
        }
        return userScore;
    }

    /**
     * Adds one to the per-user badge counter and returns the new value. The counter starts from 0
     * when nothing is stored, so the first call returns 1. The same key is reset by getUserInfo
     * and by checkBadgeValues.
     */
    public int incrementBadgeRatingNb(Context context) {
        int badgeRatingNb = 0;
        ObscuredSharedPreferences scPrefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("CCUser_"+ApiManager.getInstance().getUserId(context), Context.MODE_PRIVATE));
        // The same key is overwritten when the server reports a new badge period or a fresh
        // profile.
        badgeRatingNb = scPrefs.getInt("badgeRatingNb", 0);
        badgeRatingNb += 1;
        scPrefs.edit().putInt("badgeRatingNb", badgeRatingNb).apply();
        return badgeRatingNb;
    }

    /**
     * Reports a statistic for a set of songs, passing the songIds string and stat as given. A
     * total-attempt Answers event is logged first, then a Success or Failure event matching the
     * outcome sent to the handler.
     */
    public void putSongStat(String songIds, String stat, final CompletionHandlerInterface completion, Context context) {
        Answers.getInstance().logCustom(new CustomEvent("Songs")
                .putCustomAttribute("TotalPutSongStatNb", "putSongStat"));
        AndroidNetworking.put(Constants.statsUrl)
                .setPriority(Priority.LOW)
                .setTag("PUT SONG STATS")
                .addQueryParameter("songIds", songIds)
                .addQueryParameter("stat", stat)
                .addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsOkHttpResponse(new OkHttpResponseListener() {
                    @Override
                    public void onResponse(Response response) {
                        Answers.getInstance().logCustom(new CustomEvent("Songs")
                                .putCustomAttribute("putSongStat", "Success"));
                        Log.d("PUT SONG STATS ", "DONE with response = "+response.toString());
                        completion.handle(true, (ANError) null);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Answers.getInstance().logCustom(new CustomEvent("Songs")
                                .putCustomAttribute("putSongStat", "Failure"));
                        Log.d("PUT SONG STATS ", "FAIL with error = "+anError.getMessage());
                        completion.handle(false, anError);
                    }
                });
    }

    /**
     * Downloads a URL into dirPath/fileName with PRDownloader. The library is initialised on every
     * call with the application context and 30-second read and connect timeouts. Only completion
     * and error reach the handler, and the start, pause and progress listeners do nothing.
     */
    public void downloadFile(final String fUrl, String dirPath, String fileName, final CompletionHandlerInterface completion, final Context context) {

        // Timeouts are given in milliseconds, so 30000 is 30 seconds for both the read and the
        // connect phase.
        PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                .setReadTimeout(30000)
                .setConnectTimeout(30000)
                .build();
        PRDownloader.initialize(context.getApplicationContext(), config);

        // Every download uses the same "downloadSong" tag, so tag-based operations in the library
        // apply to all downloads started here together.
        PRDownloader.download(fUrl, dirPath, fileName)
                .setTag("downloadSong")
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {

                    }
                })
                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {

                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {

                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        Log.d("CACHING", "Download completed for url "+fUrl);
                        completion.handle(true, (ANError) null);
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        Log.d("CACHING", "Download FAILURE with error "+error.toString());
                        // This overload takes the downloader library's own Error type rather than
                        // an ANError.
                        completion.handle(false, error);
                    }
                });

    }

    /**
     * Asks the server for a share link for one song. Callers always get a String: the URL on
     * success, or "" on a missing key, an empty value or a network error. Only the network case
     * includes an ANError.
     */
    public void getShareUrl(Context context, final CompletionHandlerInterface completion, String songId) {
        AndroidNetworking.get(Constants.shareUrl)
                .setTag("shareUrl")
                .setPriority(Priority.HIGH)
                .addHeaders("Authorization", "Bearer " + getAccessToken(context))
                .addQueryParameter("songId", songId)
                .setExecutor(Executors.newSingleThreadExecutor())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("GET SHARE URL", "DONE with response = "+response.toString());
                        try {
                            String shareUrl = response.getString("url");
                            // An empty url field is reported as "" with a null error, the same
                            // result as a missing key.
                            if (shareUrl != null && !shareUrl.isEmpty()) {
                                completion.handle(shareUrl, null);
                            } else {
                                completion.handle("", null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            completion.handle("", null);
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        completion.handle("", error);
                        Log.d("GET SHARE URL", "FAIL with error = "+error.getMessage());

                    }
                });
    }

    /**
     * Sends per-song listening data as a JSON body of the form {"song_id": id, "listening_data":
     * {...}}. Example: songId 7 and a map {"a": [1, 2]} produce
     * {"song_id":7,"listening_data":{"a":[1,2]}}. The result is only logged, and no completion
     * handler exists.
     */
    public void postListeningData(Context context, int songId, Map<String, List<Integer>> listeningData) {
        try {
            // JSONObject's map constructor turns each List<Integer> value into a JSON array under
            // its key.
            JSONObject json = new JSONObject(listeningData);
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("song_id", songId);
            jsonobj.put("listening_data", json);
            Log.d("LISTENINGDATA", jsonobj.toString());
            // The request is built only if both puts succeed. A JSONException skips the network
            // call and is just logged.
            AndroidNetworking.post(Constants.listeningDataUrl)
                    .setPriority(Priority.MEDIUM)
                    .setTag("LISTENINGDATA")
                    .addJSONObjectBody(jsonobj)
                    .setExecutor(Executors.newSingleThreadExecutor())
                    .addHeaders("Authorization", "Bearer " + getAccessToken(context))
                    .build()
                    .getAsOkHttpResponse(new OkHttpResponseListener() {
                        @Override
                        public void onResponse(Response response) {
                            Log.d("LISTENINGDATA", "DONE with response = "+response.toString());
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.d("LISTENINGDATA", "FAIL with error = "+anError.getMessage());
                        }
                    });
        } catch (JSONException e) {
            Log.d("LISTENINGDATA", "JSON FAIL with error = "+e.toString());
        }
    }

    /**
     * Signs the user out on this device. It wipes the shared "cc_common" preferences and in-memory
     * session state, clears the style and tag selections, then opens LoginActivity. Per-user
     * "CCUser_" files are left in place, so score and badge values survive for the same user id.
     */
    public void disconnect(Context context) {
        ObscuredSharedPreferences scPrefs = new ObscuredSharedPreferences(context, context.getSharedPreferences("cc_common", Context.MODE_PRIVATE));
        // Clearing the whole file also removes stylesTagsVersion, badge_reset_date and the badge
        // settings. The next checkVersions therefore treats its values as new.
        scPrefs.edit().clear().apply();
        accessToken = "";
        refreshToken = "";
        // Emptying the cached fields makes the getters read preferences again. Those were just
        // cleared, so the getters return empty values until the next login.
        userId = "";
        isLogging = false;
        isRefreshing = false;
        setUser(null);
        // The selection collections are cleared in place. Later requests therefore send no style
        // or tag query parameters until new selections are made.
        TagSelection.getInstance().getSelection().clear();
        StyleSelection.getInstance().getSelection().clear();
        // getAccessToken re-reads the cleared preferences here, so this logs an empty token.
        Log.d("DISCONNECTED ", getAccessToken(context));
        // FLAG_ACTIVITY_SINGLE_TOP reuses LoginActivity if it is already at the top of the stack,
        // instead of stacking a second copy.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
