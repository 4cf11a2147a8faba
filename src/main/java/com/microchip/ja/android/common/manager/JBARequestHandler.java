/*
 * One shared instance wraps a URL in a Volley StringRequest whose success and error listeners
 * forward to the given callback, then queues it on MainSingleton's queue.
 */
package com.microchip.ja.android.common.manager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brarovex.trevolo.utility.MainSingleton;
import com.microchip.ja.android.JBApp;

/**
 * Sends HTTP requests to the speakers through the app's Volley queue; the answer reaches the
 * callback on the main thread.
 */
public class JBARequestHandler {

	private static final JBARequestHandler INSTANCE = new JBARequestHandler();

	public interface RequestCompletedCallback {
		void onSuccess(String response);

		void onFailure(VolleyError error);
	}

	public static JBARequestHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * method takes Volley's Request.Method values. callback must not be null, because the
	 * listeners call it without a check.
	 */
	public void sendRequest(int method, String url, final RequestCompletedCallback callback) {
		StringRequest request = new StringRequest(method, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						callback.onSuccess(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onFailure(error);
					}
				});
		// Passing the application context creates the queue here if nothing made it earlier.
		// JBApp.onCreate must already have run, or getAppContext dereferences a null instance.
		MainSingleton.getInstance(JBApp.getAppContext()).addToRequestQueue(request);
	}
}
