/*
 * Keeps a local copy of the account's device list in shared preferences and changes that list
 * through the cloud. syncDevices resolves the network ID, then an access token, then fetches the
 * list, stores it as JSON and reports it. addDevice and deleteDevice post a JSON request with the
 * token and, on a 200 status, call syncDevices so the cache is refreshed before the listener hears
 * of success. getDevices and getDevice read only the cached copy and make no network call.
 */
package pelnevex.ho.fti.iot.rogobaby.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import pelnevex.ho.fti.iot.rogobaby.cloud.CloudCallback;
import pelnevex.ho.fti.iot.rogobaby.cloud.fptid.FptIdAuth;
import pelnevex.ho.fti.iot.rogobaby.entity.BabyDevice;
import pelnevex.ho.fti.iot.rogobaby.http.HttpPostJsonTask;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DbDevice extends PreferenceUtil {
    /**
     * Preference key under which the whole device list is stored as one JSON array string.
     */
    private final String PREF_LIST_DEVICES = "PREF_DEVICES";
    FptIdAuth fptIdAuth;
    Gson gson;
    public DbDevice(Context context, FptIdAuth fptIdAuth) {
        super(context, "pelnevex.ho.fti.iot.rogobaby.dbdevice");
        this.fptIdAuth = fptIdAuth;
        this.gson       = new Gson();
    }

    /**
     * Runs three chained callbacks; a failure to get the network ID or the list reaches onFailure,
     * and the cached list is left as it was.
     */
    public void syncDevices(CloudCallback.OnBabyDeviceListener onBabyDeviceListener){
        fptIdAuth.getNetworkId(new FptIdAuth.OnGetNetworkIdCallback() {
            @Override
            public void onGetNetworkId(long netWorkId) {
                fptIdAuth.getAccessToken(accessToken -> {
                    LogR.E(getClass(), "AccessToken received");

                    CloudCallback.getListDevice(netWorkId, accessToken, new CloudCallback.OnBabyDeviceListener() {
                        @Override
                        public void onListDevice(List<BabyDevice> devices) {
                            // Storing before notifying lets the listener read the fresh list
                            // through getDevices.
                            setString(PREF_LIST_DEVICES, gson.toJson(devices));
                            onBabyDeviceListener.onListDevice(devices);
                        }

                        @Override
                        public void onFailure() {
                            onBabyDeviceListener.onFailure();
                        }
                    });
                });
            }

            @Override
            public void onGetNetworkIdFailure() {
                onBabyDeviceListener.onFailure();
            }
        });
    }

    public void addDevice(BabyDevice device, OnAddDeviceListener listener){
        fptIdAuth.getAccessToken(accessToken -> {
            // The whole device is serialized with Gson as the request body.
            HttpPostJsonTask task = new HttpPostJsonTask(CloudCallback.getBaseUrl() + "/baby/v1/device/add", new Gson().toJson(device)) {
                @Override
                protected void onResultFromRequest(HttpResponse result) {
                    // Add success is reported only after the follow-up sync returns a list, so the
                    // cache already holds the new device. Any other answer, or a failed sync,
                    // reports failure.
                    if(result.isSuccessCode()){
                        try {
                            JSONObject jsResult = new JSONObject(result.getResult());
                            // Success needs both an HTTP 200 or 201 and a status of 200 inside the
                            // JSON body; a missing status field throws and is reported as failure.
                            if(jsResult.getInt("status") == 200)
                                syncDevices(new CloudCallback.OnBabyDeviceListener() {
                                    @Override
                                    public void onListDevice(List<BabyDevice> deviceList) {
                                        listener.onAddDeviceSuccess();
                                    }

                                    @Override
                                    public void onFailure() {
                                        listener.onAddDeviceFailure();
                                    }
                                });
                            else
                                listener.onAddDeviceFailure();
                        }catch (Exception e){
                            listener.onAddDeviceFailure();
                        }
                    } else
                        listener.onAddDeviceFailure();
                }
            };

            // The token arrives asynchronously, so the task is created and run only inside this
            // callback.
            task.executeTask(accessToken);
        });
    }

    public void deleteDevice(long device_id, OnDeleteDeviceListener listener){
        fptIdAuth.getAccessToken(accessToken -> {
            // The body is built by hand; for example device_id 42 gives { "id":42 }.
            HttpPostJsonTask task = new HttpPostJsonTask(CloudCallback.getBaseUrl() + "/baby/v1/device/delete", String.format("{ \"id\":%d }", device_id)) {
                @Override
                protected void onResultFromRequest(HttpResponse result) {
                    if(result.isSuccessCode()){
                        try {
                            JSONObject jsResult = new JSONObject(result.getResult());
                            // Delete is reported as failed unless the JSON status is 200 and the
                            // follow-up sync also returns a list.
                            if(jsResult.getInt("status") == 200)
                                syncDevices(new CloudCallback.OnBabyDeviceListener() {
                                    @Override
                                    public void onListDevice(List<BabyDevice> deviceList) {
                                        listener.onDeleteDeviceSuccess();
                                    }

                                    @Override
                                    public void onFailure() {
                                        listener.onDeleteDeviceFailure();
                                    }
                                });
                            else
                                listener.onDeleteDeviceFailure();
                        }catch (Exception e){
                            listener.onDeleteDeviceFailure();
                        }
                    } else
                        listener.onDeleteDeviceFailure();
                }
            };

            task.executeTask(accessToken);
        });
    }

    /**
     * Searches the cached list only and returns null when no cached device has this ID, as before
     * any sync has stored a list.
     */
    public BabyDevice getDevice(long device_id){
        for (BabyDevice babyDevice: getDevices()){
            if(babyDevice.getId() == device_id)
                return babyDevice;
        }
        return null;
    }

    public ArrayList<BabyDevice> getDevices(){
        // When no list has been stored yet, an empty list is returned rather than null.
        String listDeviceJson = getString(PREF_LIST_DEVICES, null);
        if(listDeviceJson != null){
            try {
                TypeToken<ArrayList<BabyDevice>> typeToken = new TypeToken<ArrayList<BabyDevice>>(){};
                // TypeToken keeps the ArrayList<BabyDevice> element type, which erasure would
                // otherwise lose.
                return gson.fromJson(listDeviceJson, typeToken.getType());
            }catch (Exception e){
                // Malformed stored JSON also gives an empty list, so callers can iterate without
                // null checks.
                return new ArrayList<>();
            }
        }else
            return new ArrayList<>();
    }

    public interface OnDeleteDeviceListener{
        void onDeleteDeviceSuccess();
        void onDeleteDeviceFailure();
    }

    public interface OnAddDeviceListener{
        void onAddDeviceSuccess();
        void onAddDeviceFailure();
    }
}
