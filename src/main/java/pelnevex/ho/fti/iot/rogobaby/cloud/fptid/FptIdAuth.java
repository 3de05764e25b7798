/*
 * Signs users in and registers them with the identity service, and calls its user endpoints. The
 * token pair is stored as JSON, with its expiry time in wall-clock milliseconds, in a preferences
 * file of its own. requestToken is the one path that posts to a token endpoint; when asked to
 * store, it saves the pair and its expiry. getAccessToken chooses between the cached token, a
 * refresh, or null. getUserInfor, getNetworkId and onGetAccessTokenForDevice each start their
 * request inside its callback, so every request carries whatever token it yields.
 */
package pelnevex.ho.fti.iot.rogobaby.cloud.fptid;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import pelnevex.ho.fti.iot.rogobaby.http.HttpGetTask;
import pelnevex.ho.fti.iot.rogobaby.http.HttpPostJsonTask;
import pelnevex.ho.fti.iot.rogobaby.utils.LogR;
import pelnevex.ho.fti.iot.rogobaby.utils.PreferenceUtil;

import org.json.JSONObject;

/**
 * Client of the identity service. The signed-in token pair is kept in its own preferences file,
 * and an expired access token is refreshed before it is handed on.
 */
public class FptIdAuth {
    private final String TAG = "FptIdAuth";
    /**
     * Key of the token pair, stored as Gson JSON.
     */
    private final String PREF_TOKEN = "PREF_TOKEN";
    /**
     * Key of the absolute expiry time, in milliseconds since the epoch.
     */
    private final String PREF_EXPIRES_AT = "PREF_EXPIRES_AT";

    private PreferenceUtil preferenceUtil;
    private Gson gson;

    public FptIdAuth(Context context) {
        // The file name keeps these keys apart from other preferences, and clearPref in signOut
        // works on this instance.
        preferenceUtil = new PreferenceUtil(context, "pelnevex.ho.fti.iot.rogobaby.fptid");
        gson = new Gson();
    }

    /**
     * The identity service's base address, read at each call from the rogobaby.identity system
     * property.
     */
    private static String getBaseUrl() {
        return System.getProperty("rogobaby.identity", "https://id.example");
    }

    public boolean isAuthenticated() {
        // This is true whenever a pair is stored, even an expired one; expiry is only checked in
        // getAccessToken.
        return getToken() != null;
    }

    public void signOut() {
        preferenceUtil.clearPref();
    }

    public void login(String email, String password, OnLoginCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("grant_type", "password");
        body.addProperty("email", email);
        body.addProperty("password", password);
        // The password grant is sent without a bearer token, and store is true, so a successful
        // answer becomes the stored pair.
        requestToken("/oauth/token", body.toString(), null, true, callback);
    }

    public void signUp(String email, String userName, String password, String phoneNumber, SignUpCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("username", userName);
        body.addProperty("password", password);
        body.addProperty("phone", phoneNumber);
        new HttpPostJsonTask(getBaseUrl() + "/user/register", body.toString()) {
            @Override
            protected void onResultFromRequest(HttpResponse result) {
                // Only the HTTP code is checked and the body is ignored, so every non-success
                // answer is reported as onSignUpUserError.
                if (result.isSuccessCode())
                    callback.onSignUpSuccessful();
                else
                    callback.onSignUpUserError();
            }
        }.executeTask();
    }

    /**
     * Hands on the stored access token, refreshed first when it has expired. Without a sign-in, or
     * when the refresh is refused, it hands on null, which the services refuse.
     */
    public void getAccessToken(OnGetAccessTokenCallback callback) {
        FptIdToken token = getToken();
        if (token == null) {
            callback.onGetAccessToken(null);
        } else if (System.currentTimeMillis() < preferenceUtil.getLong(PREF_EXPIRES_AT)) {
            callback.onGetAccessToken(token.getAccess_token());
        } else {
            JsonObject body = new JsonObject();
            body.addProperty("grant_type", "refresh_token");
            body.addProperty("refresh_token", token.getRefresh_token());
            // The refresh is stored, so both the pair and the expiry are replaced on success. The
            // caller then receives the new access token.
            requestToken("/oauth/token", body.toString(), null, true, new OnLoginCallback() {
                @Override
                public void onLoginSuccess(FptIdToken fptIdToken) {
                    callback.onGetAccessToken(fptIdToken.getAccess_token());
                }

                @Override
                public void onLoginFailure() {
                    callback.onGetAccessToken(null);
                }
            });
        }
    }

    public void getUserInfor(OnGetUserCallback callback) {
        // The GET is built only once getAccessToken answers. When that answer is null, the request
        // is still sent, with a null token.
        getAccessToken(accessToken -> new HttpGetTask(getBaseUrl() + "/user/info") {
            @Override
            protected void onResultFromRequest(HttpResponse result) {
                try {
                    if (result.isSuccessCode()) {
                        // Gson maps the whole body onto FptIdUserInfo. A malformed body throws, is
                        // logged, and ends in onGetUserFailure.
                        callback.onGetUserSuccess(gson.fromJson(result.getResult(), FptIdUserInfo.class));
                        return;
                    }
                } catch (Exception e) {
                    LogR.E(TAG, "getUserInfor", e);
                }
                callback.onGetUserFailure();
            }
        }.executeTask(accessToken));
    }

    public void getNetworkId(OnGetNetworkIdCallback callback) {
        getAccessToken(accessToken -> new HttpGetTask(getBaseUrl() + "/user/network") {
            @Override
            protected void onResultFromRequest(HttpResponse result) {
                try {
                    if (result.isSuccessCode()) {
                        // The network id is the body's id field. A missing or non-numeric id
                        // throws and is reported as failure.
                        callback.onGetNetworkId(new JSONObject(result.getResult()).getLong("id"));
                        return;
                    }
                } catch (Exception e) {
                    LogR.E(TAG, "getNetworkId", e);
                }
                callback.onGetNetworkIdFailure();
            }
        }.executeTask(accessToken));
    }

    /**
     * Asks for a token pair of the device being set up, on behalf of the signed-in user.
     */
    public void onGetAccessTokenForDevice(OnLoginCallback callback) {
        // The user's own access token is sent as the bearer, with an empty JSON body. store is
        // false, so the device's pair goes only to the callback and the user's stored pair stays
        // as it is.
        getAccessToken(accessToken -> requestToken("/oauth/device", "{}", accessToken, false, callback));
    }

    private void requestToken(String path, String json, String accessToken, boolean store, OnLoginCallback callback) {
        new HttpPostJsonTask(getBaseUrl() + path, json) {
            @Override
            protected void onResultFromRequest(HttpResponse result) {
                // token stays null on a non-success code or a parse failure, and both cases reach
                // onLoginFailure below.
                FptIdToken token = null;
                try {
                    if (result.isSuccessCode())
                        token = gson.fromJson(result.getResult(), FptIdToken.class);
                } catch (Exception e) {
                    LogR.E(TAG, "requestToken", e);
                }
                // An answer that parses but has no access_token also counts as a failure, and
                // nothing is stored.
                if (token == null || token.getAccess_token() == null) {
                    callback.onLoginFailure();
                    return;
                }
                if (store) {
                    // The pair is saved as Gson JSON, so getToken can read it back with the same
                    // Gson.
                    preferenceUtil.setString(PREF_TOKEN, gson.toJson(token));
                    // expires_in is in seconds and is converted to an absolute time. Example: 3600
                    // becomes now + 3,600,000 ms. The product is a long, because expires_in is a
                    // long.
                    preferenceUtil.setLong(PREF_EXPIRES_AT, System.currentTimeMillis() + token.getExpires_in() * 1000);
                }
                callback.onLoginSuccess(token);
            }
        }.executeTask(accessToken);
    }

    private FptIdToken getToken() {
        String json = preferenceUtil.getString(PREF_TOKEN);
        // Returns null when no pair is stored, for example after signOut.
        return json == null ? null : gson.fromJson(json, FptIdToken.class);
    }

    public interface OnLoginCallback {
        void onLoginSuccess(FptIdToken fptIdToken);

        void onLoginFailure();
    }

    public interface SignUpCallback {
        void onSignUpUserError();

        void onSignUpSuccessful();
    }

    public interface OnGetAccessTokenCallback {
        void onGetAccessToken(String accessToken);
    }

    public interface OnGetUserCallback {
        void onGetUserSuccess(FptIdUserInfo fptIdUserInfo);

        void onGetUserFailure();
    }

    public interface OnGetNetworkIdCallback {
        void onGetNetworkId(long networkId);

        void onGetNetworkIdFailure();
    }
}
