/*
 * Runs the settings screen: a Wi-Fi setup entry that starts the setup wizard, a manage-server
 * entry that shows a child fragment while the settings list is hidden, and an app upgrade check.
 * The upgrade runs in steps. A click shows a loading dialog and starts GetVersionTask, and
 * getVersion compares the fetched version with the one initSW read from the package. Confirming
 * calls updateAPK, which either calls launchPlaystore or, without Play services, runs
 * UpdateApkTask and closes its dialog in onApkUpdated. Bus events arrive between onStart and
 * onStop, and the back event restores the settings list.
 */
package com.brarovex.trevolo.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.intr.DialogCallback;
import com.brarovex.trevolo.intr.GetVersionInterface;
import com.brarovex.trevolo.intr.UpdateApkInterface;
import com.brarovex.trevolo.ota.GetVersionTask;
import com.brarovex.trevolo.ota.UpdateApkTask;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.brarovex.trevolo.utility.Version;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.microchip.ja.android.models.JBASpeaker;

import de.greenrobot.event.EventBus;

/**
 * Settings Fragment Class
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, GetVersionInterface, UpdateApkInterface{
    private final static String TAG = SettingsFragment.class.getSimpleName();
    private EventBus bus = EventBus.getDefault();
    private LinearLayout mMainLayout;
    private TextView mSetupWifiText;
    private TextView mManageServerText;
    private TextView mAppUpgradeText;
    private TextView mSWVersionText;

    private JBASpeaker mJbaSpeaker;
    private ManageServerFragment mManageServerFragment;

    private String mCurrentVersion;
    private String mLatestVersion;

    static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nowhere to attach the layout, so no view is made, and
        // onViewCreated is then not called.
        if(container == null){
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.trevolo_settings);
        mMainLayout = (LinearLayout) view.findViewById(R.id.settings_mainlayout);
        mSetupWifiText = (TextView) view.findViewById(R.id.settings_setup_wifi);
        mSetupWifiText.setOnClickListener(this);
        mManageServerText = (TextView) view.findViewById(R.id.settings_manage_server);
        mManageServerText.setOnClickListener(this);
        mAppUpgradeText = (TextView) view.findViewById(R.id.settings_app_upgrade);
        mAppUpgradeText.setOnClickListener(this);

        mSWVersionText = (TextView) view.findViewById(R.id.settings_sw_text);
        // initSW writes into mSWVersionText, so it runs only after that view is found.
        initSW();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!bus.isRegistered(this))
            bus.register(this);
    }

    @Override
    public void onStop() {
        bus.unregister(this);
        super.onStop();
    }

    /**
     * View Listener
     *
     * @param v
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_setup_wifi:
                TreVoloUtility.sendGAData(mJbaSpeaker, "Settings_WiFi_Setup");
                Intent intent = new Intent();
                intent.setClass(getActivity(), SetupWizardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;

            case R.id.settings_manage_server:
                TreVoloUtility.sendGAData(mJbaSpeaker, "Settings_Manager_Server");
                // The manage-server fragment replaces whatever is in settings_container. The main
                // list is made invisible rather than removed, and the busevent_settings_back event
                // reverses both steps.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                mManageServerFragment = ManageServerFragment.newInstance();
                mManageServerFragment.setSpeaker(mJbaSpeaker);
                ft.replace(R.id.settings_container, mManageServerFragment);
                ft.commit();
                mMainLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.settings_app_upgrade:
                TreVoloUtility.sendGAData(mJbaSpeaker, "Settings_App_Upgrade");
                // This loading dialog stays up until getVersion closes it when the task reports
                // back.
                TreVoloUtility.showProgressDialog(true, getActivity(), null, "tag_loading", false);
                getLatestAPKVersion();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the installed versionName, which getVersion later compares with the latest version part
     * by part.
     */
    private void initSW(){
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            // If the package lookup fails, mCurrentVersion stays null and only the unknown-version
            // text is shown.
            mCurrentVersion = pInfo.versionName;
            mSWVersionText.setText(mCurrentVersion);
        } catch (PackageManager.NameNotFoundException e) {
            mSWVersionText.setText(getActivity().getResources().getString(R.string.settings_sw_version_unknown));
        }
    }

    /**
     * Start Task and Get Latest Version Page
     */
    private void getLatestAPKVersion(){
        GetVersionTask mTask = new GetVersionTask(this,TreVoloConstants.UPDATE_VERSIONTYPE_APK,null);
        mTask.execute();
    }

    /**
     * Get Latest Version Callback Function
     *
     * @param version
     */
    public void getVersion(String version){
        mLatestVersion = version;
        // The loading dialog is closed before the isAdded check, so it is hidden whatever happens
        // next.
        TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
        // Settings was left while the task ran, so there is no screen to show the result on.
        if(!isAdded())
            return;
        // Null, empty or "0" counts as a failed fetch. Version throws on any text that is not a
        // dotted number.
        if(mLatestVersion != null && !mLatestVersion.equals("") && new Version(mLatestVersion).compareTo(new Version("0")) != 0){
            // Both versions are compared part by part, so "1.10" is newer than "1.9" and "1.2.3"
            // is read as well.
            if(new Version(mLatestVersion).compareTo(new Version(mCurrentVersion)) > 0){
                // A newer version gets a confirm dialog built around UpdateAPKCallback. An equal
                // or older version gets only an information dialog.
                TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.update_confirm),getString(R.string.dialog_title_upgrade), getString(android.R.string.ok), getString(android.R.string.cancel),
                        TreVoloUtility.getDialogBtnClickListener(new UpdateAPKCallback()), "tag_confirm", false);
            }else{
                TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.update_apk_latest), getString(R.string.dialog_title_upgrade), getString(android.R.string.ok), null,
                        TreVoloUtility.getDialogBtnClickListener(null), "tag_info", false);
            }
        }else{
            TreVoloUtility.showAlertDialog(getActivity(), getString(R.string.get_update_failed), getString(R.string.dialog_title_alert), getString(android.R.string.ok), null,
                    TreVoloUtility.getDialogBtnClickListener(null), "tag_fail", false);
        }
    }

    /**
     *  Start Task for Upgrade APK
     */
    private void updateAPK(){
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        //play service not available, download the update directly
        if(availability.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
            // The download path shows its own loading dialog, which onApkUpdated closes.
            TreVoloUtility.showProgressDialog(true, getActivity(), null, "tag_loading", false);
            UpdateApkTask mTask = new UpdateApkTask(getActivity(),this);
            mTask.execute();
        }else{
            // When Play services are available, the upgrade is left to launchPlaystore with this
            // app's package name.
            String packageName = getActivity().getPackageName();
            TreVoloUtility.launchPlaystore(getActivity(), packageName);
        }
    }

    /**
     * Upgrade APK Callback Function
     */
    public void onApkUpdated(){
        TreVoloUtility.showProgressDialog(false, getActivity(), null, "tag_loading", false);
    }


    //-------------------Dialog Listener--------------------
    class UpdateAPKCallback implements DialogCallback{
        /**
         * The class is inner rather than static so that it can reach the fragment's updateAPK.
         */
        public void positiveCallback(){
            updateAPK();
        }

        public void negativeCallback() {
        }
    }


    /**
     * EventBus
     * @param event :
     */
    public void onEvent(MessageEvent event) {
        if (event.getMessageEvent().equals("busevent_settings_back")) {
            // Back from manage server removes the child fragment if one is showing. It then clears
            // the reference so a second back event leaves it alone, and finally restores the title
            // and the settings list.
            if(mManageServerFragment != null){
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(mManageServerFragment);
                ft.commit();
                mManageServerFragment = null;
            }
            getActivity().setTitle(R.string.trevolo_settings);
            mMainLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Method to save the selected speaker object
     * @param speaker : JBASpeaker speaker object selected by user
     */
    public void setSpeaker(JBASpeaker speaker){
        // The speaker is only passed on, to sendGAData and to the manage-server fragment. It is
        // still null if a click comes before this call.
        mJbaSpeaker = speaker;
    }
}
