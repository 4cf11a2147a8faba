/*
 * Talks to a speaker over HTTP on the local network. Three AsyncTask inner classes post
 * form-encoded settings (Wi-Fi credentials, a device name, a Bluetooth name) with Apache
 * HttpClient, and two methods fetch the current names through the shared Volley-based
 * JBARequestHandler. Every result goes back through the single onPostSuccess listener given to the
 * constructor, which the inner tasks read from their enclosing instance. The posting tasks report
 * plain booleans, while the fetches also report which name was requested and its value.
 */
package com.microchip.ja.android.utility;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.brarovex.trevolo.utility.LogUtils;
import com.microchip.ja.android.common.manager.JBARequestHandler;
import com.microchip.ja.android.constants.JBAConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JBANetworkTasks {

    private static String TAG = JBANetworkTasks.class.getSimpleName();
    /**
     * Shared by all tasks and fetches. The fetch callbacks check it for null, but the AsyncTask
     * callbacks call it directly, so it must be non-null before any task is executed.
     */
    private onPostSuccess mOnPostSuccess;


    public JBANetworkTasks(onPostSuccess mListener) {
        mOnPostSuccess = mListener;
    }

    /**
     * This is method which is responsible to convert an integer IP address to its dotted string form
     * @param addr (Integer)
     * @return (String)
     */
    public String intToIP(int addr) {
        return (addr & 0xFF) + "." +
                ((addr >> 8) & 0xFF) + "." +
                ((addr >> 16) & 0xFF) + "." +
                (addr >> 24 & 0xFF);
    }


    /**
     * This task is responsible to configure the speaker with new wifi network.
     */
    public class ConfigureSpeakerTask extends AsyncTask<String, Void, String> {

        /**
         * Expects params as host, SSID, key in that order. Runs off the main thread and returns
         * the raw response body, or an empty string when the request fails.
         */
        @Override
        protected String doInBackground(String... params) {

            // params[0] is inserted between the HTTP prefix and the settings path, so it should be
            // a bare host or IP address.
            String RESTURL = JBAConstants.HTTP + params[0] + JBAConstants.SET_NETWORK_SETTING_URL;
            String postResponse = "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(RESTURL);

            try {
                List<NameValuePair> pairs = new ArrayList<>(2);
                pairs.add(new BasicNameValuePair(JBAConstants.SSID, params[1]));
                pairs.add(new BasicNameValuePair(JBAConstants.KEY, params[2]));
                // UTF-8 form encoding turns a space into '+' and percent-encodes non-ASCII
                // characters from their UTF-8 bytes, so SSIDs and keys reach the device in that
                // form.
                httppost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();
                // The body is read here, before the finally block shuts the connection manager
                // down.
                postResponse = EntityUtils.toString(resEntity);

            } catch (ClientProtocolException e) {
                LogUtils.e(TAG, e.toString());
                // A failure is reported from onPostExecute, since the empty response that is
                // still returned means failure.
            } catch (IOException e) {
                LogUtils.e(TAG, e.toString());
            } catch (Exception e) {
                LogUtils.e(TAG, e.toString());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return postResponse;
        }

        @Override
        protected void onPostExecute(String postResponse) {
            super.onPostExecute(postResponse);
            // Success means only that some body came back; the HTTP status code is not examined.
            if (!TextUtils.isEmpty(postResponse)) {
                mOnPostSuccess.postSuccess(true);
            } else {
                mOnPostSuccess.postSuccess(false);
            }
        }
    }


    /**
     * This task is responsible to set new device name to speaker.
     */
    public class SetNewSpeakerNameTask extends AsyncTask<String, Void, HttpResponse> {
        /**
         * Parameter order differs from ConfigureSpeakerTask: params[0] is the new name and
         * params[1] is the host.
         */
        @Override
        protected HttpResponse doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            String RESTURL = JBAConstants.HTTP + params[1] + "/goform/aformHandlerConfigureDMPName";
            HttpPost httppost = new HttpPost(RESTURL);
            HttpResponse response = null;
            try {
                List<NameValuePair> pairs = new ArrayList<>(1);
                pairs.add(new BasicNameValuePair("DMPName", params[0]));
                httppost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
                // The response is returned unread. Only its status line is used later, after the
                // connections are shut down.
                response = httpclient.execute(httppost);
            } catch (ClientProtocolException e) {
                // As in ConfigureSpeakerTask, failure is reported when onPostExecute sees the
                // null response.
                LogUtils.d(TAG, "Exception:" + e);
            } catch (IOException e) {
                LogUtils.d(TAG, "Exception:" + e);
            } catch (Exception e) {
                LogUtils.d(TAG, "Exception:" + e);
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return response;
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.onPostExecute(response);
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than exactly 200, including other 2xx codes, counts as failure.
                if (statusCode == 200) {
                    mOnPostSuccess.postSetNameResult(true);
                } else {
                    mOnPostSuccess.postSetNameResult(false);
                }
            } else {
                // Both name-setting tasks report through postSetNameResult, so a listener cannot
                // tell from the callback which name was set.
                mOnPostSuccess.postSetNameResult(false);
            }

        }
    }

    /**
     * Receives every outcome of this class: postSuccess from ConfigureSpeakerTask,
     * postSetNameResult from both name-setting tasks, and postResult from the two name fetches.
     */
    public interface onPostSuccess {
        final int TYPE_SPEAKER_NAME = 0;
        final int TYPE_BT_NAME = 1;

        void postSuccess(boolean postResponse);

        void postSetNameResult(boolean iSuccess);

        /**
         * @param isSuccess Result status
         * @param type      Distinguish between speaker name and bt name @see {@link #TYPE_SPEAKER_NAME} or {@link #TYPE_BT_NAME}
         * @param result    name which was return by audio streamer, or the raw response if it could not be parsed
         */
        void postResult(boolean isSuccess, int type, String result);
    }

    /**
     * This method is responsible to get particular speaker configured name.
     */
    public void getSpeakerNameTask(String ip, String specificSpeakerDmsId) {
        // Sends a GET through JBARequestHandler and expects a JSON object whose DeviceName field
        // holds the name.
        String RESTURL = JBAConstants.HTTP + ip + JBAConstants.GET_DEVICE_NAME;
        JBARequestHandler.getInstance().sendRequest(Request.Method.GET, RESTURL, new JBARequestHandler.RequestCompletedCallback() {
            @Override
            public void onSuccess(String response) {
                // name starts as the raw response, so if parsing fails, postResult still receives
                // the unparsed text with status false.
                String name = response;
                boolean status = false;
                try {
                    LogUtils.d("errornet", "get speaker name");
                    JSONObject deviceNameJObj = new JSONObject(response);
                    // getString throws JSONException when DeviceName is absent, which takes the
                    // same path as malformed JSON.
                    name = deviceNameJObj.getString("DeviceName");
                    status = true;
                } catch (JSONException e) {
                    LogUtils.d("errornet", "get speaker name:JSONException-" + e);
                }
                if (mOnPostSuccess != null) {
                    mOnPostSuccess.postResult(status, onPostSuccess.TYPE_SPEAKER_NAME, name);
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                LogUtils.e("errornet", "get speaker name:VolleyError-" + error.getLocalizedMessage());
                if (mOnPostSuccess != null) {
                    // A network or HTTP error yields an empty name, unlike a parse failure, which
                    // passes the raw body.
                    mOnPostSuccess.postResult(false, onPostSuccess.TYPE_SPEAKER_NAME, "");
                }
            }
        });
    }

    /**
     * This method is responsible to get particular speaker bt configured name.
     */
    public void getSpeakerBTNameTask(String ip, String specificSpeakerDmsId) {
        String RESTURL = JBAConstants.HTTP + ip + JBAConstants.GET_BT_NAME;
        JBARequestHandler.getInstance().sendRequest(Request.Method.GET, RESTURL, new JBARequestHandler.RequestCompletedCallback() {
            @Override
            public void onSuccess(String response) {
                String name = response;
                boolean status = false;
                try {
                    LogUtils.d(TAG, "get bt name :", response);
                    // Repairs text whose UTF-8 bytes were read as ISO-8859-1 characters. Encoding
                    // with ISO-8859-1 turns each character back into its byte as %XX, and decoding
                    // as UTF-8 rebuilds the real characters. For example, "é" sent as bytes C3 A9
                    // arrives as "Ã©", becomes "%C3%A9", and decodes to "é". Characters outside
                    // ISO-8859-1 become '?' in the encoding step.
                    String newStr = URLDecoder.decode(URLEncoder.encode(response.toString(), "iso8859-1"), "UTF-8");
                    JSONObject deviceNameJObj = new JSONObject(newStr);
                    name = new String(deviceNameJObj.getString("DeviceName"));
                    LogUtils.d(TAG, "get bt name :", name);
                    status = true;
                } catch (JSONException e) {
                    JBALog.d("errornet", "get speaker name:JSONException-" + e);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (mOnPostSuccess != null) {
                    mOnPostSuccess.postResult(status, onPostSuccess.TYPE_BT_NAME, name);
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                LogUtils.d("errornet", "get speaker name:VolleyError-" + error.getLocalizedMessage());
                if (mOnPostSuccess != null) {
                    mOnPostSuccess.postResult(false, onPostSuccess.TYPE_BT_NAME, "");
                }
            }
        });
    }


    /**
     * This is task it set name to speaker bt
     */
    public class SetSpeakerBTNameTask extends AsyncTask<String, Void, HttpResponse> {
        /**
         * Same parameter order as SetNewSpeakerNameTask (name, then host), but posts a DeviceName
         * field to the Bluetooth-name path from JBAConstants.
         */
        @Override
        protected HttpResponse doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            String RESTURL = JBAConstants.HTTP + params[1] + JBAConstants.SET_BT_NAME;
            HttpPost httppost = new HttpPost(RESTURL);
            HttpResponse response = null;
            try {
                List<NameValuePair> pairs = new ArrayList<>(1);
                pairs.add(new BasicNameValuePair("DeviceName", params[0]));
                httppost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
                response = httpclient.execute(httppost);
            } catch (ClientProtocolException e) {
                LogUtils.d(TAG, "Exception:" + e);
            } catch (IOException e) {
                LogUtils.d(TAG, "Exception:" + e);
            } catch (Exception e) {
                LogUtils.d(TAG, "Exception:" + e);
            } finally {
                // Runs whether or not execute succeeded, closing the client's connections for this
                // one-off request.
                httpclient.getConnectionManager().shutdown();
            }
            return response;
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.onPostExecute(response);
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == 200) {
                    mOnPostSuccess.postSetNameResult(true);
                } else {
                    mOnPostSuccess.postSetNameResult(false);
                }
            } else {
                mOnPostSuccess.postSetNameResult(false);
            }

        }
    }

}
