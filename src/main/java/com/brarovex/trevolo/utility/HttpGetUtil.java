/*
 * Static helpers that send Volley GET requests and report the results on the default EventBus.
 * getNetworkSetting reads the speaker's network settings JSON and posts one settings event per
 * reply: a full event on a response, or one holding only a false connection type on an error.
 * checkInternet races a request to a fixed external host against a 5-second timer. The shared flag
 * and current timer let each check post at most one OK or FAIL event, and a newer check silences
 * the older check's reply and timer.
 */
package com.brarovex.trevolo.utility;

import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.microchip.ja.android.JBApp;
import com.microchip.ja.android.models.JBASpeaker;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpGetUtil {
    private static final String TAG = HttpGetUtil.class.getSimpleName();
    private static EventBus bus = EventBus.getDefault();

    private static final String URL_NETWORK_SETTING = "/app?NetworkSettings";

    public static String[] sResponseKey = {"Status"};

    /**
     * True while the current check is still waiting. Whichever of the response or the timer
     * reaches it first clears it, so the other posts nothing. It is read and written under the
     * class lock together with mTimer.
     */
    private static boolean mTimerFlag = true;
    /**
     * Timer of the latest check. Replies and timer tasks compare their own timer with it to tell
     * whether their check is still current.
     */
    private static Timer mTimer;

    public synchronized static void getNetworkSetting(JBASpeaker speaker) {
        StringRequest request = new StringRequest(Request.Method.GET,
                new StringBuilder("http://")
                        .append(speaker.getIpAddress())
                        .append(URL_NETWORK_SETTING)
                        .toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.d(TAG, "Response: ", response);
                        JSONObject receivedJson = null;
                        String networkName = null;
                        String ip = null;
                        int signal_strength = 0;
                        boolean isWifi = false;
                        String mac = null;
                        try {
                            // A reply that is not JSON, or that has no settings object, leaves
                            // every value at its default, and the event is still posted.
                            receivedJson = new JSONObject(response).optJSONObject("Current Network Settings");
                            if (receivedJson != null) {
                                networkName = receivedJson.optString("Current Network Name");
                                // getString and getInt throw when a key is missing, so parsing
                                // stops there: values read earlier are kept and the rest keep
                                // their defaults. Example: a missing "Status" keeps the name, IP
                                // and strength but leaves mac null and isWifi false.
                                ip = receivedJson.getString("Ip Address");
                                // A reply without the signal strength object keeps the strength at 0.
                                JSONObject signal = receivedJson.optJSONObject("Signal Strength");
                                signal_strength = signal != null ? signal.getInt("current value") : 0;
                                String status = receivedJson.getString("Status");
                                mac = receivedJson
                                        .optString("macaddress");
                                // Any status text containing "Wireless" sets connection_type true;
                                // any other status sets it false.
                                if (status.contains("Wireless")) {
                                    isWifi = true;
                                } else {
                                    isWifi = false;
                                }
                            }

                        } catch (JSONException e) {
                            LogUtils.e(TAG, e.toString());
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("network_name", networkName);
                        bundle.putString("network_ip", ip);
                        bundle.putInt("signal_strength", signal_strength);
                        bundle.putBoolean("connection_type", isWifi);
                        bundle.putString("network_mac", mac);

                        MessageEvent event = new MessageEvent("BUSEVENT_NETWORK_SETTING");
                        event.setExtraBundleData(bundle);
                        bus.post(event);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(TAG, "Error: ", error.getMessage());
                        // Listeners reading other keys from this error bundle get Bundle defaults:
                        // null for strings and 0 for the signal strength.
                        Bundle bundle = new Bundle();
                        MessageEvent event = new MessageEvent("BUSEVENT_NETWORK_SETTING");
                        bundle.putBoolean("connection_type", false);
                        event.setExtraBundleData(bundle);
                        bus.post(event);
                    }
                }) {
        };

        // Add the request to the RequestQueue.
        MainSingleton.getInstance(JBApp.getAppContext()).addToRequestQueue(request);

    }

    /**
     * isRadio chooses between the INTERNET and FW_INTERNET event pairs. The method holds the class
     * lock, which the callbacks also take.
     */
    public synchronized static void checkInternet(final boolean isRadio) {
        // Cancelling the earlier timer stops a pending FAIL from the previous check; purge drops
        // its cancelled task.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        // The flag is set before the request is queued, and each check has its own timer, so a
        // reply or timer of an earlier check no longer counts.
        mTimerFlag = true;
        final Timer timer = new Timer();
        mTimer = timer;

        StringRequest request = new StringRequest(Request.Method.GET,
                "http://benq.vtuner.com",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.v(TAG, "Response: ", response);
                        synchronized (HttpGetUtil.class) {
                            // A reply for a superseded check, or one that arrives after the timer
                            // has already posted FAIL, is dropped.
                            if (timer != mTimer || !mTimerFlag) {
                                return;
                            }
                            if (isRadio) {
                                bus.post(new MessageEvent("BUSEVENT_INTERNET_OK"));
                            } else {
                                bus.post(new MessageEvent("BUSEVENT_FW_INTERNET_OK"));
                            }
                            mTimerFlag = false;
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(TAG, "Error: ", error.getMessage());
                        synchronized (HttpGetUtil.class) {
                            // An error posts nothing itself. It leaves the flag set so that the
                            // timer posts FAIL when the 5 seconds run out. Example: an error at 1
                            // s leads to FAIL at 5 s.
                            if (timer == mTimer) {
                                mTimerFlag = true;
                            }
                        }
                    }
                }) {
        };

        // Add the request to the RequestQueue.
        MainSingleton.getInstance(JBApp.getAppContext()).addToRequestQueue(request);

        // Runs once, 5000 ms after the request is queued.
        timer.schedule(new TimerTask(){
            public void run(){
                synchronized (HttpGetUtil.class) {
                    // FAIL is posted only if no successful response has cleared the flag and this
                    // is still the latest check.
                    if (mTimerFlag && timer == mTimer) {
                        if (isRadio) {
                            bus.post(new MessageEvent("BUSEVENT_INTERNET_FAIL"));
                        } else {
                            bus.post(new MessageEvent("BUSEVENT_FW_INTERNET_FAIL"));
                        }
                        mTimerFlag = false;
                    }
                }
            }
        },5000);
    }
}
