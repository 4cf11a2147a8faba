/*
 * Sends preset commands to a speaker as Volley POST requests with form parameters, addressed to
 * the speaker's IP address. storePreset sends an index and a preset entry; playPreset sends only
 * the entry. Both go through the request queue held by MainSingleton. The outcome is only logged,
 * so callers are never told whether the speaker accepted the command.
 */
package com.brarovex.trevolo.utility;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.microchip.ja.android.JBApp;
import com.microchip.ja.android.models.JBASpeaker;

import java.util.HashMap;
import java.util.Map;

public class HttpPostUtil {
    private static final String TAG = HttpPostUtil.class.getSimpleName();

    private static final String URL_STORE = "/app/spistorepreset";
    private static final String URL_PLAY = "/app/spiplaypreset";

    public static String[] sResponseKey = {"result_code", "message"};

    /**
     * The synchronized lock covers only building and queueing. The request completes later, and
     * its result reaches only the log.
     */
    public synchronized static void storePreset(JBASpeaker speaker, final String index, final String preset) {
        LogUtils.d(TAG, "httpPost storePreset : ", preset,
                " index : ", index);

        StringRequest request = new StringRequest(Request.Method.POST,
                new StringBuilder("http://")
                    .append(speaker.getIpAddress())
                    .append(URL_STORE)
                    .toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.d(TAG, "Response: ", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(TAG, "Error: ", error.getMessage());
                    }
                }) {
            // Volley calls this when it builds the request body and URL-encodes each key and
            // value. The values come from the method's final arguments.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                params.put("index", index);
                params.put("Presetentry", preset);
                return params;
            }
        };

        // Add the request to the RequestQueue.
        MainSingleton.getInstance(JBApp.getAppContext()).addToRequestQueue(request);
    }

    /***
     * Send a preset entry to the speaker to play.
     * @param speaker     		The target speaker.
     * @param preset     		The preset entry.
     */
    public synchronized static void playPreset(JBASpeaker speaker, final String preset) {
      StringRequest request = new StringRequest(Request.Method.POST,
              new StringBuilder("http://")
                          .append(speaker.getIpAddress())
                          .append(URL_PLAY)
                          .toString(),
              new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.d(TAG, response);
                    }
              },
              new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.e(TAG, error.getMessage());
                    }
              }) {
                    // Only the entry is sent; unlike storePreset, no index is included.
                    @Override
                    protected Map<String, String>  getParams() throws AuthFailureError {
                        Map<String, String>  params = new HashMap<>();
                        params.put("Presetentry", preset);
                        return params;
                    }
            };

        LogUtils.d(TAG, "playPreset : ", request.toString());

        // Add the request to the RequestQueue.
        MainSingleton.getInstance(JBApp.getAppContext()).addToRequestQueue(request);
    }
}
