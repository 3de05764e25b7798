/*
 * Wraps two requests to the device cloud: the device list of a network, and the audio clip used to
 * set up a speaker. Each request is a one-shot HTTP task whose result callback parses the body and
 * calls exactly one method of the caller's listener. A request succeeds only when the task reports
 * a success code and the JSON body's status is 200; a parse error is logged and reported as
 * onFailure like any other refusal. The base address is read again on every call, so changing the
 * system property between calls redirects the next request.
 */
package pelnevex.ho.fti.iot.rogobaby.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import pelnevex.ho.fti.iot.rogobaby.entity.BabyDevice;
import pelnevex.ho.fti.iot.rogobaby.http.HttpGetTask;
import pelnevex.ho.fti.iot.rogobaby.http.HttpPostJsonTask;
import pelnevex.ho.fti.iot.rogobaby.utils.LogR;

import org.json.JSONObject;

import java.util.List;

/**
 * Calls to the device cloud. Every answer is JSON {"status":200,"data":...}; anything else reports
 * onFailure.
 */
public class CloudCallback {

    /**
     * The cloud's base address, read at each call from the rogobaby.cloud system property.
     */
    public static String getBaseUrl() {
        // The default address applies whenever the property is unset.
        return System.getProperty("rogobaby.cloud", "https://api.cloud.example");
    }

    /**
     * The network id goes into the query string. The access token is given to the task only at
     * execute time, and a null token is passed on unchanged.
     */
    public static void getListDevice(long networkId, String accessToken, OnBabyDeviceListener listener) {
        HttpGetTask task = new HttpGetTask(getBaseUrl() + "/baby/v1/device/list?network_id=" + networkId) {
            @Override
            protected void onResultFromRequest(HttpResponse result) {
                try {
                    JSONObject jsResult = new JSONObject(result.getResult());
                    // Both checks are needed. A body of {"status":401} sent with HTTP 200 still
                    // ends in onFailure, and so does status 200 arriving with an error code.
                    if (result.isSuccessCode() && jsResult.getInt("status") == 200) {
                        // The data array is written back to text and read with a TypeToken, so
                        // Gson builds BabyDevice objects for the list's generic element type.
                        List<BabyDevice> devices = new Gson().fromJson(jsResult.getJSONArray("data").toString(),
                                new TypeToken<List<BabyDevice>>(){}.getType());
                        listener.onListDevice(devices);
                        // Returning here skips the onFailure below, so the listener hears exactly
                        // once.
                        return;
                    }
                } catch (Exception e) {
                    // A body that is not JSON, or that lacks status or data, throws here, is
                    // logged, and falls through to onFailure.
                    LogR.E(CloudCallback.class, "getListDevice", e);
                }
                listener.onFailure();
            }
        };
        task.executeTask(accessToken);
    }

    /**
     * Asks for the clip that carries the Wi-Fi details and the device token to the speaker.
     */
    public static void getAudioConfigBaby(String ssid, String password, String refreshToken, OnAudioConfigBabyListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("ssid", ssid);
        body.addProperty("password", password);
        // The refresh token is sent in the field named token, next to the Wi-Fi name and password.
        body.addProperty("token", refreshToken);
        HttpPostJsonTask task = new HttpPostJsonTask(getBaseUrl() + "/baby/v1/audio/config", body.toString()) {
            @Override
            protected void onResultFromRequest(HttpResponse result) {
                try {
                    JSONObject jsResult = new JSONObject(result.getResult());
                    if (result.isSuccessCode() && jsResult.getInt("status") == 200) {
                        // Here data is a single string, the clip's address, not an object.
                        listener.onAudioUrl(jsResult.getString("data"));
                        return;
                    }
                } catch (Exception e) {
                    LogR.E(CloudCallback.class, "getAudioConfigBaby", e);
                }
                listener.onFailure();
            }
        };
        // No bearer token is handed to this request.
        task.executeTask();
    }

    public interface OnBabyDeviceListener {
        void onListDevice(List<BabyDevice> listDevice);

        void onFailure();
    }

    public interface OnAudioConfigBabyListener {
        void onAudioUrl(String audioUrl);

        void onFailure();
    }
}
