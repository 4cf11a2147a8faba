/*
 * Final wizard page, where the user names the speaker that was just set up. The activity hands it
 * a bundle through setBundle. onViewCreated reads that bundle's UUID, looks the speaker up in the
 * speaker controller, fills the name field and saves the speaker as the last connected one. Done
 * either starts a rename task on the network task built in onResume, or closes the wizard when
 * there is nothing to rename. The task answers through postSetNameResult: on success the name is
 * saved and the wizard closes, and on failure a dialog offers a retry. setBundle must run before
 * the view is created.
 */
package com.brarovex.trevolo.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.intr.DialogCallback;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.MagicTextLengthWatcher;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.microchip.ja.android.constants.JBABundleKeys;
import com.microchip.ja.android.controller.JBASpeakerController;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.utility.JBANetworkTasks;

public class SetupSuccessPageFragment extends Fragment implements View.OnClickListener, JBANetworkTasks.onPostSuccess{
    private static final String TAG = SetupSuccessPageFragment.class.getSimpleName();

    private Button mDoneButton;
    private EditText mNameEditText;
    private ImageView mPenView;

    // Network Task
    private JBANetworkTasks mNetworkTask;
    private String mSpeakerIpAddress;

    private String uuid;
    private JBASpeaker mJbaSpeaker;
    private String mSpeakerName;
    private String mNewSpeakerName;

    private Bundle mBundle;

    /**
     * Takes no arguments; the speaker data arrives later through setBundle.
     */
    static SetupSuccessPageFragment newInstance() {
        return new SetupSuccessPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns no view when there is no container to attach to, so nothing is inflated.
        return container == null ? null
                : inflater.inflate(R.layout.fragment_setup_page_set_name, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDoneButton = (Button) view.findViewById(R.id.wizard_done_button);
        mDoneButton.setOnClickListener(this);

        mNameEditText = (EditText) view.findViewById(R.id.setup_wizard_set_name_edittext);
        mNameEditText.addTextChangedListener(new MagicTextLengthWatcher(20));

        mPenView = (ImageView) view.findViewById(R.id.pen);
        // The cast assumes the pen image's drawable is an AnimationDrawable. Starting it here
        // keeps the writing animation running while the page is shown.
        AnimationDrawable writingAnimation = (AnimationDrawable) mPenView.getDrawable();
        writingAnimation.start();

        // Runs after the views are found, because initialStatus writes the speaker name into
        // mNameEditText.
        initialStatus();
    }

    public void setBundle(Bundle mBundle) {
        this.mBundle = mBundle;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh task object, with this fragment as its callback, is made on every resume.
        // setNewSpeakerName depends on it, so Done only works once onResume has run.
        mNetworkTask = new JBANetworkTasks(this);
    }

    /**
     * Reloads the speaker from the bundle for any MessageEvent delivered here, whatever its
     * message.
     */
    public void onEvent(MessageEvent event) {
        initialStatus();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.wizard_done_button) {
            setNewSpeakerName();
        }
    }

    private void initialStatus() {

        // With no UUID in the bundle nothing is loaded; the field and the cached name and IP stay
        // as they were.
        uuid = mBundle.getString(JBABundleKeys.UUID);
        LogUtils.v(TAG, "initialStatus uuid:", uuid);

        if (uuid != null) {
            mJbaSpeaker = JBASpeakerController.getInstance().getSpeaker(uuid);

            if (mJbaSpeaker != null) {
                mSpeakerName = mJbaSpeaker.getSpeakerName();
                LogUtils.v(TAG, "Speaker name:", mSpeakerName);
                // Cached for the rename request, which needs the speaker's address.
                mSpeakerIpAddress = mJbaSpeaker.getIpAddress();
                mNameEditText.setText(mSpeakerName);
                // save lastConnectedSpeakerUuid and name;
                TreVoloUtility.setLastConnectedSpeakerUuid(getActivity(), uuid);
                TreVoloUtility.setLastConnectedSpeakerName(getActivity(), mSpeakerName);
            } else {
                LogUtils.e(TAG, "Cant get speaker by uuid");
            }
        }
    }

    private void setNewSpeakerName() {

        mNewSpeakerName = mNameEditText.getText().toString();

        // Renames only when the text is non-empty and differs from the loaded name. For example,
        // loaded "Kitchen" and typed "Kitchen" or "" closes the activity without any network call,
        // while typed "Den" starts the task.
        if ((mNewSpeakerName != null) && (!mNewSpeakerName.equals("")) && (!mNewSpeakerName.equals(mSpeakerName))) {
            // To set speaker name
            JBANetworkTasks.SetNewSpeakerNameTask SetNameTask = mNetworkTask.new SetNewSpeakerNameTask();
            // The task receives the new name first and the IP second; the IP is null if
            // initialStatus found no speaker.
            String[] params = {mNewSpeakerName, mSpeakerIpAddress};

            SetNameTask.execute(params);
        } else {
            // user didn't want to set name, just go to home
            getActivity().finish();
        }
    }

    /**
     * This page only renames, so these two callbacks do nothing; only postSetNameResult matters.
     */
    @Override public void postSuccess(boolean isPostSuccess) {}

    @Override public void postResult(boolean isPostSuccess, int nameType, String nameString) {}

    @Override
    public void postSetNameResult(boolean isPostSuccess) {

        if (isPostSuccess) {
            //SetName success, save speaker name
            TreVoloUtility.setLastConnectedSpeakerName(getActivity(), mNewSpeakerName);
            getActivity().finish();
        } else {
            // On failure, OK retries with the field's current text and Cancel closes the wizard,
            // both through SetNameFailCallback.
            TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.failure_setting_name), getString(R.string.alert),
                    getString(android.R.string.ok), getString(android.R.string.cancel),
                    TreVoloUtility.getDialogBtnClickListener(new SetNameFailCallback()), "tag_fail", false);
        }
    }

    class SetNameFailCallback implements DialogCallback {
        public void positiveCallback() {
            // Reads the field again, so an unchanged or emptied field now just closes the
            // activity.
            setNewSpeakerName();
        }

        public void negativeCallback() {
            getActivity().finish();
        }
    }
}
