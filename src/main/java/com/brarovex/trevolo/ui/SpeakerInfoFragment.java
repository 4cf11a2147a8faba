/*
 * Shows and edits one speaker's settings: its name, its Bluetooth name and its firmware version,
 * plus buttons for clear channels, factory reset, firmware update and system info. setSpeaker has
 * to run before the view is created, because onViewCreated reads mJbaSpeaker straight away;
 * setSpeaker makes this fragment the speaker's notifier and queues staggered version queries.
 * Results come back on three paths: EventBus MessageEvents delivered to onEvent while the fragment
 * is resumed, JBANetworkTasks callbacks (postResult and postSetNameResult) for name reads and
 * writes, and notifyDataSetChanged from the speaker. A firmware update check goes from the button
 * to an internet check, then to GetVersionTask, whose getVersion compares the latest version with
 * the speaker's current one.
 */
package com.brarovex.trevolo.ui;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.brarovex.trevolo.R;
import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.intr.DialogCallback;
import com.brarovex.trevolo.intr.GetVersionInterface;
import com.brarovex.trevolo.ota.GetVersionTask;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.MagicTextLengthWatcher;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.microchip.ja.android.common.manager.JBARequestHandler;
import com.microchip.ja.android.common.manager.JBARequestHandler.RequestCompletedCallback;
import com.microchip.ja.android.constants.JBAConstants;
import com.microchip.ja.android.intr.IntrDataChangeNotifier;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.utility.JBACommonUtility;
import com.microchip.ja.android.utility.JBANetworkTasks;
import com.microchip.ja.android.utility.JBANetworkTasks.onPostSuccess;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each interface is one way a result reaches this screen: view clicks, name-task results from
 * JBANetworkTasks, the latest version from GetVersionTask, and data changes from the speaker.
 */
public class SpeakerInfoFragment extends Fragment implements OnClickListener,
        onPostSuccess, GetVersionInterface, IntrDataChangeNotifier {
    private static final String TAG = SpeakerInfoFragment.class.getSimpleName();

    private EditText mSpeakerNameEditText, mSpeakerBTNameEditText;
    /**
     * Set only by setSpeaker. Several methods use it without a null check, so it has to be set
     * before the view exists.
     */
    private JBASpeaker mJbaSpeaker;
    private Button mClearChannelButton, mFactoryResetButton, mFWUpdateButton;
    private TextView mFirmwareVersionText;
    private ImageView mSpeakerNameIcon, mSpeakerBTNameIcon;
    /**
     * mSpeakerName and mSpeakerBTName are the last accepted names and serve as the baseline for
     * skipping unchanged edits. The mNew* fields keep the value last submitted, which
     * postSetNameResult reads later. mCurrentFirmware and mLatestFirmware are the two strings that
     * getVersion compares.
     */
    private String mCurrentFirmware, mLatestFirmware, mSpeakerBTName, mSpeakerName,
            mNewSpeakerBTName, mNewSpeakerName;
    /**
     * Created at the end of onViewCreated. The editor listeners only use it after the user presses
     * Done, and by then it exists.
     */
    private JBANetworkTasks mNetworkTask;

    /**
     * The default bus is shared with the rest of the app. This fragment posts menu, navigation and
     * system-info events to it and also receives version and internet-check events from it.
     */
    private EventBus bus=EventBus.getDefault();

    /**
     * Returns a bare fragment. The caller still has to call setSpeaker before the fragment is
     * shown.
     */
    static SpeakerInfoFragment newInstance() {
        return new SpeakerInfoFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because of this pairing with onPause, events posted while the fragment is paused never
        // reach onEvent.
        bus.register(this);
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    /**
     * Sends the internet check result to the firmware flow and stores each version reply on the
     * speaker. Storing the replies is what makes preGetSysFWVer skip those queries the next time a
     * speaker is set. EventBus onEvent handlers run on the posting thread, so the failure branch
     * moves its dialog work onto the UI thread.
     */
    public void onEvent(MessageEvent event){
        if(event.getMessageEvent().equals("BUSEVENT_FW_INTERNET_OK")){
            getLatestFirmwareVersion();
        } else if (event.getMessageEvent().equals("BUSEVENT_FW_INTERNET_FAIL")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hides the loading dialog that the firmware update button opened, before
                    // showing the no-internet notice.
                    TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
                    TreVoloUtility.showAlertDialog(getActivity(), getActivity().getString(R.string.no_internet_fw_update),
                            null, getActivity().getString(android.R.string.ok), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TreVoloUtility.dismissDialog(dialog);
                                }
                            }, "tag_no_internet", true);
                }
            });
        } else if(TextUtils.equals(event.getMessageEvent(), "BUSEVENT_COMM_VER")){
            String protocol=event.getExtraStringData();
            // Once stored, getProtocolVer is no longer empty, so preGetSysFWVer does not send the
            // comm-version query again.
            mJbaSpeaker.setProtocolVer(protocol);
        } else if(TextUtils.equals(event.getMessageEvent(), "BUSEVENT_FW_VER")){
            Bundle bundle=event.getExtraBundleData();
            // After this, getMCUBundle is no longer null, so the MCU version query is skipped on a
            // later setSpeaker.
            mJbaSpeaker.setMCUBundle(bundle);
        }  else if(TextUtils.equals(event.getMessageEvent(), "BUSEVENT_MODULE_VER")){
            Bundle bundle=event.getExtraBundleData();
            mJbaSpeaker.setModuleBundle(bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        // With no container there is nothing to attach to, and without a returned view the
        // framework does not call onViewCreated.
        if (container == null) {
            return null;
        }
        view = inflater
                .inflate(R.layout.fragment_speaker_info, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.speaker_info_title);
        mJbaSpeaker.startPresetTcpTunneling();
        // Asks whoever handles this event to switch the action bar menu type to none for this
        // screen.
        MessageEvent event=new MessageEvent("busevent_menu_change_menutype");
        event.setExtraIntData(TreVoloConstants.ACTIONBAR_MENUTYPE_NONE);
        bus.post(event);

        mSpeakerNameEditText = (EditText) view.findViewById(R.id.speakername_edittext);
        mSpeakerBTNameEditText = (EditText) view.findViewById(R.id.speakerbtname_edittext);
        mSpeakerName = mJbaSpeaker.getName();
        // The name field starts from the speaker's cached name. The Bluetooth name field starts
        // empty until postResult fills it.
        mSpeakerNameEditText.setText(mSpeakerName);
        mSpeakerNameEditText.addTextChangedListener(new MagicTextLengthWatcher(20));
        mSpeakerNameEditText
                .setOnEditorActionListener(new OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Only the Done action is handled. Returning false leaves the event
                        // unconsumed, so the editor's default Done handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            mNewSpeakerName = mSpeakerNameEditText.getText().toString();
                            // Empty names and unchanged names are ignored. mSpeakerName is updated
                            // before the request completes; a failed request puts the speaker's
                            // name back as the baseline (postSetNameResult).
                            if (mNewSpeakerName != null && !mNewSpeakerName.equals("")
                                    && !mNewSpeakerName.equals(mSpeakerName)) {
                                mSpeakerName = mNewSpeakerName;
                                // The task is an inner instance of mNetworkTask, which was built
                                // with this fragment as its callback, so the outcome arrives in
                                // postSetNameResult.
                                JBANetworkTasks.SetNewSpeakerNameTask newSpeakerName = mNetworkTask.new SetNewSpeakerNameTask();
                                newSpeakerName.execute(mNewSpeakerName, mJbaSpeaker.getIpAddress());
                            }
                        }
                        return false;
                    }
                });

        mSpeakerBTNameEditText.addTextChangedListener(new MagicTextLengthWatcher(20));
        mSpeakerBTNameEditText
                .setOnEditorActionListener(new OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            mNewSpeakerBTName = mSpeakerBTNameEditText.getText().toString();
                            // The same checks apply here: with a baseline of "Kitchen", pressing
                            // Done on "Kitchen" sends nothing, while "Den" updates the baseline at
                            // once and goes to the speaker.
                            if (mNewSpeakerBTName != null && !mNewSpeakerBTName.equals("")
                                    && !mNewSpeakerBTName.equals(mSpeakerBTName)) {
                                mSpeakerBTName = mNewSpeakerBTName;
                                // The notice is shown before the task is started. Its OK button
                                // both dismisses it and leaves this screen through onBackPressed.
                                TreVoloUtility.showAlertDialog(getActivity(),
                                        getString(R.string.change_bt_name),
                                        null,
                                        getString(android.R.string.ok),
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                TreVoloUtility.dismissDialog(dialog);
                                                getActivity().onBackPressed();
                                            }
                                        }, null, false);
                                JBANetworkTasks.SetSpeakerBTNameTask newSpeakerBTName = mNetworkTask.new SetSpeakerBTNameTask();
                                newSpeakerBTName.execute(mNewSpeakerBTName, mJbaSpeaker.getIpAddress());
                            }
                        }
                        return false;
                    }
                });

        mSpeakerNameIcon = (ImageView) view.findViewById(R.id.speakername_editicon);
        mSpeakerNameIcon.setOnClickListener(this);

        mSpeakerBTNameIcon = (ImageView) view.findViewById(R.id.speakerbtname_editicon);
        mSpeakerBTNameIcon.setOnClickListener(this);

        mClearChannelButton = (Button) view
                .findViewById(R.id.clear_channel_button);
        mClearChannelButton.setOnClickListener(this);

        mFactoryResetButton = (Button) view
                .findViewById(R.id.factory_reset_button);
        mFactoryResetButton.setOnClickListener(this);

        mFirmwareVersionText = (TextView) view
                .findViewById(R.id.firmwareversion_text);
        // The label shows an empty version until either the cached value below or
        // notifyDataSetChanged supplies one.
        mFirmwareVersionText.setText(getString(R.string.firmware_version, ""));

        mFWUpdateButton = (Button) view.findViewById(R.id.firmwareupdate_button);
        mFWUpdateButton.setOnClickListener(this);


        view.findViewById(R.id.system_info_button).setOnClickListener(this);

        // A non-positive version means the speaker has not reported one yet, so it is requested.
        // Otherwise the cached number is reused and shown.
        if(mJbaSpeaker.getFWVersion()<=0){
            // The queried value is read back from the speaker in notifyDataSetChanged, which also
            // updates the label.
            getCurrentFWVersion();
        } else  {
            // For example, a cached version of 12 becomes the string "12", which is inserted into
            // the firmware_version text.
            mCurrentFirmware=String.valueOf(mJbaSpeaker.getFWVersion());
            mFirmwareVersionText.setText(getString(R.string.firmware_version, mCurrentFirmware));
        }

        mNetworkTask = new JBANetworkTasks(this);
        // Reads the current Bluetooth name. The reply reaches postResult with TYPE_BT_NAME and
        // fills the field and its baseline.
        mNetworkTask.getSpeakerBTNameTask(mJbaSpeaker.getIpAddress(), "info viewcreated");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.speakername_editicon) {
            mSpeakerNameEditText.setEnabled(true);
            // Puts the cursor after the last character; for "Kitchen" that is position 7.
            mSpeakerNameEditText.setSelection(mSpeakerNameEditText.getText().toString().length());
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // toggleSoftInput flips the keyboard state: it opens the keyboard when it is
                // hidden and closes it when it is already shown.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } else if (v.getId() == R.id.speakerbtname_editicon) {
            mSpeakerBTNameEditText.setEnabled(true);
            mSpeakerBTNameEditText.setSelection(mSpeakerBTNameEditText.getText().toString().length());
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } else if (v.getId() == R.id.clear_channel_button) {
            if (mJbaSpeaker != null) {
                // Confirm runs ClearChannelCallback.positiveCallback, which calls clearMyChannels.
                // Cancel does nothing.
                TreVoloUtility.showAlertDialog(getActivity(),
                        String.format(getString(R.string.clear_channel_confirm), mSpeakerName),
                        null, getString(R.string.confirm), getString(android.R.string.cancel),
                        TreVoloUtility.getDialogBtnClickListener(new ClearChannelCallback()),
                        "tag_confirm", false);
            }
        } else if (v.getId() == R.id.factory_reset_button) {
            if (mJbaSpeaker != null) {
                // Shows the factory reset dialog directly; no callback from this fragment is
                // involved.
                TreVoloUtility.showFactoryResetDialog(getActivity());
            }
        } else if (v.getId() == R.id.firmwareupdate_button) {
            // The loading dialog uses the tag "tag_loading". onEvent, getVersion and
            // notifyDataSetChanged hide it using that same tag.
            TreVoloUtility.showProgressDialog(true, getActivity(), null, "tag_loading", false);
            TreVoloUtility.checkInternetConnection(getActivity(), false);
        } else if(v.getId()==R.id.system_info_button){
            // This screen only posts the request; opening the system info view is left to whoever
            // handles the event.
            bus.post(new MessageEvent("BUSEVENT_SYSTEM_INFO"));
        }
    }

    //region getCurrentFWVersion
    private void getCurrentFWVersion(){
        // The Handler is bound to the looper of the calling thread, here the main thread from
        // onViewCreated. The command is therefore sent on that thread after 1200 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mJbaSpeaker.sendGetFWVersionCommand();
            }
        }, 1200);
    }
    //endregion

    // region: getCurrentFirmwareVersion
    @Deprecated
    private void getCurrentFirmwareVersion() {
        // Asks the speaker's own HTTP endpoint, at its IP address, for its firmware details with a
        // GET request.
        String url = JBAConstants.HTTP + mJbaSpeaker.getIpAddress()
                + JBAConstants.SEARCH_FIRMWARE_DETAILS;
        LogUtils.d(TAG, "getCurrentFirmwareVersion url : ", url);

        JBARequestHandler.getInstance().sendRequest(Method.GET, url, new RequestCompletedCallback() {
            @Override
            public void onSuccess(String response) {
                // The loading dialog is hidden first, whatever the response holds.
                TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
                try {
                    JSONObject obj = new JSONObject(response);
                    // A missing "CurrentFirmware" key is treated as an error reply. If "Error" is
                    // also missing, getString throws JSONException, and the catch below shows the
                    // generic failure instead.
                    if (obj.has("CurrentFirmware")) {
                        mCurrentFirmware = obj.getString("CurrentFirmware");
                        mFirmwareVersionText.setText(getString(R.string.firmware_version, mCurrentFirmware));
                    } else {
                        String msg = obj.getString("Error");
                        TreVoloUtility.showAlertDialog(getActivity(), msg, getString(R.string.dialog_title_alert),
                                getString(android.R.string.ok), null,
                                TreVoloUtility.getDialogBtnClickListener(new OperationFailedCallback()),
                                "tag_fail", false);
                    }
                } catch (JSONException e) {
                    // Clearing the version makes a later getVersion report failure instead of
                    // comparing against a stale value.
                    mCurrentFirmware = "";
                    TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.get_fwversion_failed),
                            getString(R.string.dialog_title_alert),
                            getString(android.R.string.ok), null,
                            TreVoloUtility.getDialogBtnClickListener(new OperationFailedCallback()),
                            "tag_fail", false);
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                mCurrentFirmware = "";
                TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
                // getString and the dialogs need an attached fragment, so nothing is shown after
                // the screen has closed.
                if (isAdded()) {
                    if (!JBACommonUtility.isNetworkAvailable(getActivity())) {
                        // OK opens the Wi-Fi settings. The second button ends the app's process
                        // through LaunchWifiSettingsCallback.
                        TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.network_error),
                                getString(R.string.dialog_title_alert),
                                getString(android.R.string.ok),
                                getString(R.string.exit),
                                TreVoloUtility.getDialogBtnClickListener(new LaunchWifiSettingsCallback()),
                                "tag_network_error", false);
                    } else if (error != null && error.networkResponse != null) {
                        // Only status 400 shows a dialog here, offering Retry (the same request
                        // again) or Cancel (back to the speaker list). Any other status code shows
                        // nothing.
                        switch (error.networkResponse.statusCode) {
                            case 400:
                                TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.speaker_no_response),
                                        getString(R.string.dialog_title_alert),
                                        getString(R.string.retry),
                                        getString(android.R.string.cancel),
                                        TreVoloUtility.getDialogBtnClickListener(new GetFirmwareCallback()),
                                        "tag_no_response", false);
                                break;
                        }
                    } else {
                        // Reached when there is a network but no HTTP response, for example on a
                        // timeout.
                        TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.get_fwversion_failed),
                                getString(R.string.dialog_title_alert),
                                getString(android.R.string.ok), null,
                                TreVoloUtility.getDialogBtnClickListener(new OperationFailedCallback()),
                                "tag_fail", false);
                    }
                }
            }
        });
    }
    // endregion

    public void setSpeaker(JBASpeaker speaker) {
        // The caller's thread needs a Looper, because preGetSysFWVer creates Handlers on it.
        mJbaSpeaker = speaker;
        mJbaSpeaker.setNotifier(this);
        preGetSysFWVer();
    }

    private void getLatestFirmwareVersion() {
        // The request uses the speaker's firmware platform, and the result is delivered to
        // getVersion.
        GetVersionTask mTask = new GetVersionTask(this, TreVoloConstants.UPDATE_VERSIONTYPE_FW, mJbaSpeaker.getFWPlatform());
        mTask.execute();
    }

    // region: updateFirmware
    private void updateFirmware() {
    }
    // endregion

    // region: clear channels
    private void clearMyChannels() {
        TreVoloUtility.sendGAData(mJbaSpeaker, "Speaker_Clear_Channel");
        // Sends the preset clear command to the speaker with the value 0x07.
        mJbaSpeaker.sendPresetClearCommand(0x07);
    }
    // endregion

    // region: factory reset
    private void factoryReset() {
        // Shows the same dialog that the factory reset button opens.
        TreVoloUtility.showFactoryResetDialog(getActivity());
    }
    // endregion

    class ClearChannelCallback implements DialogCallback {

        @Override
        public void positiveCallback() {
            clearMyChannels();
        }

        @Override
        public void negativeCallback() {
        }
    }

    @Deprecated
    class FactoryResetCallback implements DialogCallback {

        @Override
        public void positiveCallback() {
            factoryReset();
        }

        @Override
        public void negativeCallback() {
        }
    }

    @Deprecated
    class UpdateFirmwareCallback implements DialogCallback {

        @Override
        public void positiveCallback() {
            updateFirmware();
        }

        @Override
        public void negativeCallback() {

        }
    }

    /**
     * Used for the no-network dialog. Positive opens the system Wi-Fi settings, and negative ends
     * the whole app process.
     */
    class LaunchWifiSettingsCallback implements DialogCallback {
        @Override
        public void positiveCallback() {
            getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }

        @Override
        public void negativeCallback() {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Used for the speaker-no-response dialog. Retry runs the HTTP version query again, and cancel
     * posts the event that returns to the speaker list.
     */
    class GetFirmwareCallback implements DialogCallback {

        @Override
        public void positiveCallback() {
            getCurrentFirmwareVersion();
        }

        @Override
        public void negativeCallback() {
            MessageEvent event=new MessageEvent("busevent_speakers_back");
            bus.post(event);
        }

    }

    /**
     * The single OK button posts the event that returns to the speaker list, leaving this screen
     * after a failed version read.
     */
    class OperationFailedCallback implements DialogCallback {

        @Override
        public void positiveCallback() {
            MessageEvent event=new MessageEvent("busevent_speakers_back");
            bus.post(event);
        }

        @Override
        public void negativeCallback() {

        }
    }

    @Override
    public void postSuccess(boolean isPostSuccess) {

    }

    @Override
    public void postResult(boolean isPostSuccess, int nameType, String res) {
        // Only Bluetooth name replies are handled. On failure the baseline becomes empty, so any
        // non-empty entry, for example "Den", then counts as a change and is sent.
        if (nameType == TYPE_BT_NAME) {
            if (isPostSuccess) {
                mSpeakerBTName = res;
                mSpeakerBTNameEditText.setText(mSpeakerBTName);
            } else {
                mSpeakerBTName = "";
                mSpeakerBTNameEditText.setText(mSpeakerBTName);
            }
        }
    }

    @Override
    public void postSetNameResult(final boolean isPostSuccess) {
        // A detached fragment has no activity for the preferences or the dialog, so the result is
        // dropped.
        if (getActivity() != null) {
            if (isPostSuccess) {
                // Stores the name that was submitted, not the speaker's cached name, as the last
                // connected speaker name.
                TreVoloUtility.setLastConnectedSpeakerName(getActivity(), mNewSpeakerName);
            } else {
                // The name was not set, so entering the same new name again sends it again.
                mSpeakerName = mJbaSpeaker.getName();
                // The callback may arrive off the UI thread, so the alert is posted to it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TreVoloUtility.showAlertDialog(getActivity(),
                                getString(R.string.failure_setting_name),
                                getString(R.string.dialog_title_alert),
                                getString(android.R.string.ok),
                                null,
                                TreVoloUtility.getDialogBtnClickListener(null), "tag_fail", false);
                    }
                });
            }
        }
    }

    @Override
    public void getVersion(String version) {
        LogUtils.v(TAG, "getVersion mLatestFirmware:", version, ", mCurrentFirmware:", mCurrentFirmware);
        mLatestFirmware = version;
        TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
        // Speaker info was left while the task ran, so there is no screen to show the result on.
        if (!isAdded())
            return;
        // TextUtils.isEmpty treats null as empty, so a current version that was never set fails
        // here as well as one cleared by an error.
        if (TextUtils.isEmpty(mLatestFirmware) || TextUtils.isEmpty(mCurrentFirmware)) {
            TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.get_update_failed),
                    getString(R.string.dialog_title_alert),
                    getString(android.R.string.ok), null,
                    TreVoloUtility.getDialogBtnClickListener(null),
                    "tag_fail", false);
            return;
        }
        // The versions are compared as floats. For latest "13" and current "12", 13.0 is greater
        // than 12.0, so the update dialog opens; an equal or lower latest version gets the
        // up-to-date notice. Because of the float parse, "1.10" is read as 1.1 and counts as lower
        // than "1.9".
        if (Float.parseFloat(mLatestFirmware) > Float.parseFloat(mCurrentFirmware)) {
            TreVoloUtility.showFirmwareUpdateDialog(getActivity());
        } else {
            TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.update_fw_latest),
                    getString(R.string.dialog_title_upgrade),
                    getString(android.R.string.ok), null,
                    TreVoloUtility.getDialogBtnClickListener(null),
                            "tag_info", false);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // This runs before the activity check, so the field is refreshed even when no label can be
        // updated. A version of 0 becomes "0" here.
        mCurrentFirmware = String.valueOf(mJbaSpeaker.getFWVersion());
        // The speaker keeps this fragment as its notifier after the screen is closed, and a closed
        // screen has no activity to show the version in.
        Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loading dialog is hidden first. getString also needs an attached fragment,
                // which is why the label update is guarded by isAdded.
                TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
                if (isAdded())
                    mFirmwareVersionText.setText(getString(R.string.firmware_version, mCurrentFirmware));
            }
        });
    }

    // Staggers the version queries so the speaker receives one command at a time
    private void preGetSysFWVer(){
        // Each query that is needed takes the next slot, 300 ms apart. With all three values
        // missing, the queries go out at 100, 400 and 700 ms. With only the protocol version
        // known, the MCU query goes at 100 ms and the module query at 400 ms.
        int offsetms = 100;
        if (TextUtils.isEmpty(mJbaSpeaker.getProtocolVer())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mJbaSpeaker.sendGetCommVerCommand();
                }
            }, 100);
            offsetms += 300;
        }
        // A stored MCU bundle, for example one set by a BUSEVENT_FW_VER reply, skips this query.
        if (mJbaSpeaker.getMCUBundle() == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mJbaSpeaker.sendGetMCUFWVerCommand();
                }
            }, offsetms);
            offsetms += 300;
        }
        // This is the last query, so the offset is not advanced after it.
        if (mJbaSpeaker.getModuleBundle() == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mJbaSpeaker.sendGetModuleFWVerCommand();
                }
            }, offsetms);
        }
    }
}
