/*
 * Runs the app's main screen: a title bar, a navigation drawer, a content area whose fragment
 * showFragment swaps, and a bottom sliding drawer that holds a play panel and the media player
 * fragment. The speaker being controlled (mJbaSpeaker) is chosen through EventBus events. Its
 * data-change callbacks in notifyDataSetChanged become mHandler messages, so the pages they pick
 * are shown on the main looper. Local speaker and zone broadcasts, Wi-Fi broadcasts and bus events
 * from fragments all read and write the same state: mCurrentPage, mPlayScreenOpen,
 * bHidePlayPanelForced and the drawer lock. Bus events are received only between onResume and
 * onPause, and showFragment does nothing while the activity is paused. Radio search and media
 * server selection are HTTP posts to the speaker made in AsyncTasks; when they succeed, the
 * activity sends the speaker a browse or update command.
 */
package com.brarovex.trevolo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.db.DLNAServerDB;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.intr.DialogCallback;
import com.brarovex.trevolo.models.NavigationDrawerItem;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.MagicTextLengthWatcher;
import com.brarovex.trevolo.utility.MainSingleton;
import com.brarovex.trevolo.utility.TreVoloUtility;
import com.brarovex.trevolo.view.CircleImageView;
import com.brarovex.trevolo.view.ClickableSlidingDrawer;
import com.google.android.gms.analytics.Tracker;
import com.microchip.ja.android.JBApp;
import com.microchip.ja.android.constants.JBAConstants;
import com.microchip.ja.android.constants.JBASpeakerConstants;
import com.microchip.ja.android.constants.JBAZoneConstants;
import com.microchip.ja.android.controller.JBASpeakerController;
import com.microchip.ja.android.controller.JBAZoneController;
import com.microchip.ja.android.intr.IntrDataChangeNotifier;
import com.microchip.ja.android.manager.JBASpeakerManager;
import com.microchip.ja.android.manager.JBAUpnpManager;
import com.microchip.ja.android.manager.JBAZone;
import com.microchip.ja.android.models.JBAPresetStatus;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.models.JBATrack;
import com.microchip.ja.android.utility.JBAWifiChangeReceiver;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The activity plays four callback roles. It is the click listener for every view it registers,
 * the Wi-Fi listener for JBAWifiChangeReceiver, the notifier added to the chosen speaker, and the
 * action listener of the play drawer. Each role maps to one method further down: onClick,
 * onWifiStateChanged, notifyDataSetChanged, and triggerOpen or triggerClose.
 */
public class TreVoloMainActivity extends AppCompatActivity implements View.OnClickListener,
        JBAWifiChangeReceiver.OnWifiStateChangedListener, IntrDataChangeNotifier,
        ClickableSlidingDrawer.IntrDrawerAction {

    private static final String TAG = TreVoloMainActivity.class.getSimpleName();

    /**
     * Set in onCreate and returned by getInstance. Nothing in this class resets it, so it holds
     * the most recently created activity.
     */
    private static TreVoloMainActivity INSTANCE = null;

    private Toast mToast;
    private ImageView mDrawerImage;
    private ImageView mOptionImage;
    private ImageView mLinkGroupImage;

    /**
     * These three hold the zone or uuid used to pick the current speaker in the
     * busevent_main_to_mychannel branch. PostSearchValueTask reads them to look the speaker up
     * again when mJbaSpeaker has been cleared, for example after the speaker page was shown.
     */
    private String mCurrentZoneSsid;
    private boolean mCurrentIsZone;
    private String mCurrentUuid;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private TextView mTitleText;
    private LinearLayout mBrowseLayout;
    private LinearLayout mContentLayout;
    private LinearLayout mBackgroundLayout;
    private WifiManager mWifiManager;

    private ArrayList<NavigationDrawerItem> mNVDrawerItems;
    private LinearLayout mNavigationDrawerLayout;
    private ScrollView mNaviScrollView;
    private View mHelpShortcut;
    private View mHelpBrowse;
    private View mHelpAllMask;
    private View mHelpSpeaker;
    private TextView mShortcutText;
    private TextView mBrowseText;
    private TextView mSpeakerText;

    // Bottom button panel
    private LinearLayout mTextLayout;
    private LinearLayout mPlayControlLayout;
    private TextView mNoSongHintText;
    private RelativeLayout mPlayPanelLayout;
    private SlidingDrawer mPlayerSlidingDrawer;
    private LinearLayout mSlidingHandleLayout;
    private CircleImageView mCoverImage;
    private TextView mMediaSourceText;
    private TextView mSongText;
    private TextView mArtistText;
    private ImageView mPrevButton;
    private ImageView mPlayButton;
    private ImageView mNextButton;
    private ImageView mFavoriteButton;
    private MediaPlayerFragment mMediaPlayerFragment;
    private Tracker mTracker;
    private View mBottomSpace;
    private View mDividerBottom;

    /**
     * Each timer is discarded rather than reused. setTimeoutMethod and
     * setTimeoutMethodForClosePlayback cancel the previous Timer before scheduling a new one, so
     * at most one pending check of each kind exists.
     */
    private Timer mTimer;
    private Timer mTimerClosePlay;
    /**
     * A single value drives both the icon shown by displayOptionsMenu and the action that onClick
     * runs when that icon is tapped, so the two switches must list the same menu types.
     */
    private int mMenuType;
    /**
     * Only consulted for the search menu type. The search icon appears only when this equals
     * RADIOPAGE_BROWSE, and showFragment sets it each time a radio tab is shown.
     */
    private int mRadioTabIndex = 0;
    private int mCurrentSourceDrawable;
    private int mCurrentPage;
    /**
     * Set by switchToPreset to the page that was current when a preset started playing; -1 means
     * no page is recorded. triggerClose and onBackPressed check it for MAINPAGE_MYCHANNEL, to send
     * a home screen command instead of a back command. triggerClose resets it to -1 after using
     * it.
     */
    private int mLastPage = -1;

    /**
     * updateTrackInfo checks this flag last, so when it is true it hides the play drawer and
     * bottom space whatever was set earlier in that call. Only enableNVDrawerAndPlayPanel sets it
     * false. It starts true, so the panel stays hidden until a page enables it.
     */
    private boolean bHidePlayPanelForced = true;
    /**
     * showFragment returns without doing anything while this is true. onCreate and onResume set it
     * false and onPause sets it true, so bus events and handler messages that arrive while paused
     * cannot change the page.
     */
    private boolean mPause = true;
    /**
     * The intended state of the play drawer. The open and close listeners in initPlayPanel push
     * the drawer back to match it, so code that wants the drawer closed must clear this flag
     * before calling animateClose.
     */
    private boolean mPlayScreenOpen = false;
    /**
     * Armed when a speaker is chosen and when the play screen is closed with a back command. The
     * timers act only if the flag is still set when they fire; the HOMESCREEN message and the
     * drawer close listener clear it.
     */
    private boolean mCmdTimerFlag = false;
    private boolean mCmdBackCloseFlag = false;

    private String mAlbumArtUrl;
    private String mCurrentServerName;
    private JBASpeaker mJbaSpeaker;

    private EditText mSearchEditText;
    private ImageView mSearchImage;
    private ImageView mClearImage;
    private LinearLayout mSearchLayout;

    private EventBus bus = EventBus.getDefault();
    private JBAWifiChangeReceiver mWifiReceiver;
    private LinearLayout mMediaServersLayout;
    private View mPresetMask;
    private View mSettingsMask;
    /**
     * Filled in initNavigationDrawer in order preset1 to preset6, so index i lines up with index i
     * of both resource lists below and with the preset key that switchToPreset receives.
     */
    private ArrayList<ImageView> presetImages;
    private ArrayList<Integer> presetResourceSetted = new ArrayList<>(Arrays.asList(
            new Integer[]{
                    R.drawable.btn_nvicon_preset1_setted,
                    R.drawable.btn_nvicon_preset2_setted,
                    R.drawable.btn_nvicon_preset3_setted,
                    R.drawable.btn_nvicon_preset4_setted,
                    R.drawable.btn_nvicon_preset5_setted,
                    R.drawable.btn_nvicon_preset6_setted,
            })
    );
    private ArrayList<Integer> presetResourceUnsetted = new ArrayList<>(Arrays.asList(
            new Integer[]{
                    R.drawable.btn_nvicon_preset1_unset,
                    R.drawable.btn_nvicon_preset2_unset,
                    R.drawable.btn_nvicon_preset3_unset,
                    R.drawable.btn_nvicon_preset4_unset,
                    R.drawable.btn_nvicon_preset5_unset,
                    R.drawable.btn_nvicon_preset6_unset,
            })
    );

    /**
     * Compared with the current SSID by callRefreshUpnp. It is reset when Wi-Fi is turned off
     * without a hotspot, so a later SSID that differs from the reset value triggers a new UPnP
     * search.
     */
    private String mCurrentSSID = "";
    /**
     * True while showNVDrawerBrowseArea's masks cover the preset and settings areas. Closing the
     * drawer and the deferred resize in updateUSBDevice both check it.
     */
    private boolean bNVDrawerPresetHintState = false;

    /**
     * Registered once in onCreate and unregistered in onDestroy, so mBroadcastReceiver hears these
     * six local actions for the whole life of the activity, including while it is paused.
     */
    private void registerSpeakerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(JBASpeakerConstants.SPEAKER_ADDED);
        filter.addAction(JBASpeakerConstants.SPEAKER_REMOVED);
        filter.addAction(JBAZoneConstants.ZONE_UPDATED);
        filter.addAction(JBAZoneConstants.ZONE_ADDED);
        filter.addAction(JBAZoneConstants.ZONE_REMOVED);
        filter.addAction(JBAConstants.ALL_DEVICE_REMOVED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Unregistering a receiver that is not registered throws, so any exception is logged instead
     * of crashing onDestroy.
     */
    private void unregisterSpeakerBroadcastReceiver() {
        if (mBroadcastReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
                LogUtils.e(TAG, e.toString());
            }
        }
    }

    /**
     * Turns speaker and zone broadcasts into bus events when the speakers page is showing, so that
     * page's fragment can refresh. On other pages it may switch back to the speakers page. At most
     * one bus event is posted per broadcast.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.e(TAG, "Action:", action);
            MessageEvent event = null;

            // Zone additions and removals matter only to the speakers list; on any other page they
            // are ignored.
            if (TextUtils.equals(action, JBAZoneConstants.ZONE_ADDED)
                    || TextUtils.equals(action, JBAZoneConstants.ZONE_REMOVED)) {

                if (mCurrentPage == TreVoloConstants.MAINPAGE_SPEAKER) {
                    event = new MessageEvent("busevent_speaker_details");
                }

            } else if (TextUtils.equals(action, JBASpeakerConstants.SPEAKER_ADDED)
                    || TextUtils.equals(action, JBASpeakerConstants.SPEAKER_REMOVED)) {

                // Both branches post the same refresh event. An addition first calls getSpeakers
                // and discards the result before the fragment is told to refresh.
                if (mCurrentPage == TreVoloConstants.MAINPAGE_SPEAKER) {
                    if (TextUtils.equals(action, JBASpeakerConstants.SPEAKER_ADDED)) {
                        //update data
                        JBASpeakerController.getInstance().getSpeakers();
                        event = new MessageEvent("busevent_speaker_details");
                    } else {
                        event = new MessageEvent("busevent_speaker_details");
                    }
                } else {
                    // Away from the speakers page, a removal sends the user back to the speakers
                    // list when an entry in the controller's current list has the uuid saved by
                    // setLastConnectedSpeakerUuid. Each matching entry calls showFragment once
                    // more.
                    if (TextUtils.equals(action, JBASpeakerConstants.SPEAKER_REMOVED)) {
                        ArrayList<JBASpeaker> speakerList = JBASpeakerController.getInstance().getSpeakers();
                        for (JBASpeaker speaker : speakerList) {
                            if (TextUtils.equals(speaker.getUuid(), TreVoloUtility.getLastConnectedSpeakerUuid(TreVoloMainActivity.this))) {
                                showFragment(TreVoloConstants.MAINPAGE_SPEAKER);
                            }
                        }
                    }
                }
            } else if (TextUtils.equals(action, JBAConstants.ALL_DEVICE_REMOVED)) {
                // When every device is gone, the speakers page gets its own event. MyChannel stays
                // as it is, and any other page falls back to the speakers list.
                if (mCurrentPage == TreVoloConstants.MAINPAGE_SPEAKER) {
                    event = new MessageEvent("busevent_all_device_removed");
                } else {
                    if (mCurrentPage != TreVoloConstants.MAINPAGE_MYCHANNEL) {
                        showFragment(TreVoloConstants.MAINPAGE_SPEAKER);
                    }
                }
            } else {
                // Given the filter, only ZONE_UPDATED reaches this branch, and it is forwarded
                // only while the speakers page is showing.
                if (mCurrentPage == TreVoloConstants.MAINPAGE_SPEAKER) {
                    event = new MessageEvent("busevent_data_set_changed");
                }
            }

            if (event != null) {
                bus.post(event);
            }
        }
    };

    /**
     * Picasso keeps only a weak reference to a Target, so this one lives in a field. onDestroy
     * cancels its request so no callback touches views after the activity is gone.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Falls back to the source icon that downloadAlbumArt chose just before starting the
            // load, and resets both backgrounds to their no-album look.
            mCoverImage.setImageResource(mCurrentSourceDrawable);
            mContentLayout.setBackgroundColor(getResources().getColor(R.color.content_bg_no_album));
            mBackgroundLayout.setBackgroundResource(R.drawable.bg);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mCoverImage.setImageBitmap(bitmap);
            mContentLayout.setBackgroundColor(getResources().getColor(R.color.content_bg_with_album));
            // no blurred album background on the speakers and speaker info pages
            if ((mCurrentPage != TreVoloConstants.MAINPAGE_SPEAKER && mCurrentPage != TreVoloConstants.MAINPAGE_SPEAKER_INFO) && TreVoloUtility.checkAPI(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                // The blurred background is built only on API 17 (JELLY_BEAN_MR1) and above, with
                // a blur radius of 5.0. On older devices the cover still loads, but the plain
                // background stays.
                TreVoloUtility.setCombinedImage(TreVoloMainActivity.this, mBackgroundLayout,
                        TreVoloUtility.createBlurredImage(TreVoloMainActivity.this, bitmap, 5.0f));
            }
        }
    };

    /**
     * Returns the activity stored in INSTANCE, or null before the first onCreate.
     */
    public static TreVoloMainActivity getInstance() {
        return INSTANCE;
    }

    /**
     * The order here matters. mPause must be false before showFragment, or the first page would be
     * skipped. The three init methods must run before init(), because init() reads mNVDrawerItems,
     * mDividerBottom and the play panel views that they create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INSTANCE = this;
        mPause = false;
        setContentView(R.layout.activity_main);

        // The receiver is created only if this activity does not have one yet, and is then
        // registered for scan results, Wi-Fi state and network state changes.
        if (mWifiReceiver == null) {
            mWifiReceiver = new JBAWifiChangeReceiver(this);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mWifiReceiver, filter);

        // Speaker and zone broadcasts go through LocalBroadcastManager, unlike the Wi-Fi receiver
        // above, which is registered with the system.
        registerSpeakerBroadcastReceiver();

        // First get the network SSID - Wifi SSID
        mCurrentSSID = TreVoloUtility.getCurentWifiSSID(this);

        // UPnP discovery is started only when a network is available. Otherwise a later Wi-Fi
        // callback refreshes the search through callRefreshUpnp.
        if (TreVoloUtility.isNetworkAvailable(this)) {
            startUpnpService();
        }
        mWifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);
        // After the content, play panel and drawer views exist, init() fills the saved media
        // server rows, the USB row and the play panel from the speaker state, which is still null
        // here.
        initContentScreen();
        initPlayPanel();
        initNavigationDrawer();
        init();
        // The app always opens on the speakers list. showFragment also clears mJbaSpeaker, so the
        // drawer stays locked until a speaker is chosen.
        showFragment(TreVoloConstants.MAINPAGE_SPEAKER);
        // Runs after the first page is queued, so the welcome activity opens on top of the
        // speakers list, and only on the first launch or after a permission denial resets the
        // flag.
        checkFirstLaunch();
        mTracker = JBApp.getInstance().getDefaultTracker();

    }

    /**
     * The bus subscription runs from here until onPause, so events posted while the activity is in
     * the background are not delivered to it.
     */
    @Override
    protected void onResume() {
        mPause = false;
        bus.register(this);
        super.onResume();
    }

    /**
     * Besides pausing page changes and bus delivery, this stops the current speaker's preset TCP
     * tunneling, with "onPause" passed as the reason.
     */
    @Override
    protected void onPause() {
        mPause = true;
        bus.unregister(this);
        if (mJbaSpeaker != null) {
            mJbaSpeaker.stopPresetTCPTunneling("onPause");
        }
        super.onPause();
    }

    /**
     * Tears down in reverse of onCreate: local receiver, pending album art load, UPnP discovery,
     * then the Wi-Fi receiver. The Wi-Fi receiver's unregister is wrapped because it throws if the
     * receiver was never registered.
     */
    @Override
    protected void onDestroy() {
        unregisterSpeakerBroadcastReceiver();
        Picasso.with(this).cancelRequest(target);
        LogUtils.d(TAG, "onDestroy");
        stopUpnpService();
        if (mWifiReceiver != null) {
            try {
                unregisterReceiver(mWifiReceiver);
            } catch (Exception e) {
                LogUtils.e(TAG, e.toString());
            }
        }
        super.onDestroy();
    }

    /**
     * Both overloads write to the custom title TextView found in initContentScreen, not to an
     * action bar, so fragments can set the visible title through the Activity API.
     */
    public void setTitle(int resId) {
        mTitleText.setText(resId);
    }

    public void setTitle(CharSequence title) {
        mTitleText.setText(title);
    }

    /**
     * Fragments reach this through busevent_menu_change_menutype, and showFragment calls it for
     * each page. Storing the type also decides what a tap on the option icon does in onClick.
     */
    public void updateMenuItem(int menuType) {
        mMenuType = menuType;
        displayOptionsMenu();
    }

    /**
     * The default label comes first, but Java still matches by value, so any type not listed,
     * ACTIONBAR_MENUTYPE_NONE included, clears the icon and hides the link icon. Only the REFRESH
     * type shows the link-group icon.
     */
    private void displayOptionsMenu() {
        switch (mMenuType) {
            default: {
                mOptionImage.setImageDrawable(null);
                showLinkIcon(View.GONE);
            }
            break;
            case TreVoloConstants.ACTIONBAR_MENUTYPE_REFRESH: { //refresh
                showLinkIcon(View.VISIBLE);
                mOptionImage.setImageResource(R.drawable.btn_title_option_refresh);
            }
            break;
            case TreVoloConstants.ACTIONBAR_MENUTYPE_SEARCH: { //search
                showLinkIcon(View.GONE);
                // The search icon appears only on the radio browse tab. On the favorites tab the
                // icon is blank, although mMenuType still holds SEARCH until another page changes
                // it.
                if (mRadioTabIndex == TreVoloConstants.RADIOPAGE_BROWSE) {
                    mOptionImage.setImageResource(R.drawable.btn_title_option_search);
                } else {
                    mOptionImage.setImageDrawable(null);
                }
            }
            break;
            case TreVoloConstants.ACTIONBAR_MENUTYPE_HOME: { //top-most
                showLinkIcon(View.GONE);
                mOptionImage.setImageResource(R.drawable.btn_title_option_topmost);
            }
            break;
            case TreVoloConstants.ACTIONBAR_MENUTYPE_REFRESH_MEDIASERVER: { //refresh
                showLinkIcon(View.GONE);
                mOptionImage.setImageResource(R.drawable.btn_title_option_refresh);
            }
            break;
            case TreVoloConstants.ACTIONBAR_MENUTYPE_SYSTEMINFO: { //speaker info
                showLinkIcon(View.GONE);
                mOptionImage.setImageResource(R.drawable.btn_speaker_info);
            }
            break;
        }
    }

    /**
     * The second text watcher reads mSearchImage and mClearImage, which are looked up further
     * down. This works because the watcher first fires on a later text change, after this method
     * has run.
     */
    private void initContentScreen() {
        mBackgroundLayout = (LinearLayout) findViewById(R.id.background_layout);
        mBrowseLayout = (LinearLayout) findViewById(R.id.browse_layout);
        mContentLayout = (LinearLayout) findViewById(R.id.content_frame);
        mSearchLayout = (LinearLayout) findViewById(R.id.search_layout);
        mSearchLayout.setVisibility(View.GONE);
        mSearchEditText = (EditText) findViewById(R.id.search_edittext);
        mSearchEditText.addTextChangedListener(new MagicTextLengthWatcher(20));

        mSearchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The search button is enabled only when there is text. The clear icon becomes
                // INVISIBLE rather than GONE, so the edit field keeps its width.
                if (s.length() != 0) {
                    mSearchImage.setEnabled(true);
                    mClearImage.setVisibility(View.VISIBLE);
                } else {
                    mSearchImage.setEnabled(false);
                    mClearImage.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mClearImage = (ImageView) findViewById(R.id.search_clear_icon);
        mClearImage.setOnClickListener(this);

        mSearchImage = (ImageView) findViewById(R.id.search_search_icon);
        mSearchImage.setOnClickListener(this);
        // Disabled at start to match the empty edit field; after that, only the text watcher
        // changes it.
        mSearchImage.setEnabled(false);

        mDrawerImage = (ImageView) findViewById(R.id.title_drawer_icon);
        mDrawerImage.setOnClickListener(this);
        mTitleText = (TextView) findViewById(R.id.title_text);
        mOptionImage = (ImageView) findViewById(R.id.title_option_icon);
        mOptionImage.setOnClickListener(this);
        mLinkGroupImage = (ImageView) findViewById(R.id.link_group_icon);
        mLinkGroupImage.setOnClickListener(this);

        // Applies whatever mMenuType holds at this point, which is still its default value, so the
        // title bar has a consistent icon before the first page sets a type.
        displayOptionsMenu();
    }

    /**
     * The layout's player_drawer must be a ClickableSlidingDrawer, because it is cast to one to
     * receive triggerOpen and triggerClose. The play panel is inflated into the drawer handle, and
     * the player fragment fills its content.
     */
    private void initPlayPanel() {
        mBottomSpace = findViewById(R.id.bottom_space);

        mPlayerSlidingDrawer = (SlidingDrawer) this.findViewById(R.id.player_drawer);
        ((ClickableSlidingDrawer) mPlayerSlidingDrawer).setDrawerActionListener(this);
        // Closing is honored only when mPlayScreenOpen is false. Otherwise the drawer reopens at
        // once, so showFragment and the SYNC message clear the flag before they call animateClose.
        // A real close also clears mCmdBackCloseFlag, so the close-playback timer does nothing.
        mPlayerSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

            @Override
            public void onDrawerClosed() {
                LogUtils.d(TAG, "sliding closed : ", mCurrentPage);
                mCmdBackCloseFlag = false;
                if (mPlayScreenOpen) {
                    mPlayerSlidingDrawer.open();
                } else {
                    // Clearing the remembered URL makes the next downloadAlbumArt load the cover
                    // again. The handle goes back to the compact play panel, and the drawer
                    // unlocks if a speaker is set.
                    mAlbumArtUrl = "";
                    mPlayPanelLayout.setVisibility(View.VISIBLE);
                    mMediaSourceText.setVisibility(View.GONE);
                    enableNVDrawer();
                }
            }
        });

        mPlayerSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened() {
                LogUtils.d(TAG, "sliding opened");
                mPlayerSlidingDrawer.setVisibility(View.VISIBLE);
                // Mirrors the close listener: an opening that was not requested through
                // mPlayScreenOpen is undone at once. A requested one hides the loading dialog that
                // showFragment showed, swaps the compact panel for the source label, and locks the
                // navigation drawer.
                if (!mPlayScreenOpen) {
                    mPlayerSlidingDrawer.close();
                } else {
                    TreVoloUtility.showProgressDialog(false, TreVoloMainActivity.this, null, "tag_loading", false);
                    mPlayPanelLayout.setVisibility(View.GONE);
                    mMediaSourceText.setVisibility(View.VISIBLE);
                    disableNVDrawer();
                }
            }

        });

        mSlidingHandleLayout = (LinearLayout) this.findViewById(R.id.player_handle);
        LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added to the handle layout, so the panel's layout
        // params are replaced by the handle's defaults.
        View playlayout = factory.inflate(R.layout.fragment_playpanel, null);
        mSlidingHandleLayout.addView(playlayout);

        //initial objects.
        mPlayPanelLayout = (RelativeLayout) playlayout.findViewById(R.id.playpanel_layout);
        mMediaSourceText = (TextView) playlayout.findViewById(R.id.player_media_source);
        mCoverImage = (CircleImageView) playlayout.findViewById(R.id.playpanel_coverimage);

        mPrevButton = (ImageView) playlayout.findViewById(R.id.playpanel_prev_button);
        mPrevButton.setOnClickListener(this);
        mPlayButton = (ImageView) playlayout.findViewById(R.id.playpanel_play_button);
        mPlayButton.setOnClickListener(this);
        mNextButton = (ImageView) playlayout.findViewById(R.id.playpanel_next_button);
        mNextButton.setOnClickListener(this);

        mFavoriteButton = (ImageView) playlayout.findViewById(R.id.playpanel_favorite_button);
        mFavoriteButton.setOnClickListener(this);

        mSongText = (TextView) playlayout.findViewById(R.id.playpanel_track_text);
        mSongText.setSelected(true);
        mArtistText = (TextView) playlayout.findViewById(R.id.playpanel_artist_text);
        mArtistText.setSelected(true);
        mNoSongHintText = (TextView) playlayout.findViewById(R.id.hint_text);

        mPlayControlLayout = (LinearLayout) playlayout.findViewById(R.id.playpanel_controlbar);
        mTextLayout = (LinearLayout) playlayout.findViewById(R.id.text_layout);

        //create the fragment.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Created during onCreate, while mJbaSpeaker is still null. The busevent_main_to_mychannel
        // branch hands it the real speaker later, and updateMediaPlayerScreen recreates it only if
        // this field is null.
        mMediaPlayerFragment = MediaPlayerFragment.newInstance();
        mMediaPlayerFragment.setSpeaker(mJbaSpeaker);
        t.replace(R.id.player_content, mMediaPlayerFragment);
        t.commit();
    }

    private void initNavigationDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setFocusableInTouchMode(false);
        // Every drawer open refreshes the preset icons, the USB row and the saved server list, and
        // logs a SlideBar analytics event. Closing the drawer hides the help overlay and the
        // preset-hint masks.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                showHelp(View.GONE);
                // The hint masks are removed only when the drawer closes, so they stay up while
                // the user reads the hint toast.
                if (bNVDrawerPresetHintState) {
                    showNVDrawerAllArea();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The first-open help overlay is shown before the lists are refreshed, so it
                // covers the rows from the start.
                checkFirstOpenNVDrawer();
                updateChannelStatus();
                updateUSBDevice();
                updateFavoriteMediaServer();
                TreVoloUtility.sendGAData(mJbaSpeaker, "SlideBar");
                if (mJbaSpeaker != null) {
                    mJbaSpeaker.hasUSBMediaSource();
                }
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // There is no speaker yet, so this locks the drawer closed and hides the drawer icon.
        enableNVDrawer();

        mNVDrawerItems = new ArrayList<>();
        RelativeLayout rl = null;
        ImageView iv = null;
        NavigationDrawerItem nvItem = null;
        // Items are added in index order, so mNVDrawerItems.get(NV_DRAWER_X) returns the row for
        // X. Each index from 0 to NV_DRAWER_SIZE minus 1 must match a case, because rl is used
        // without a null check. Saved server rows are appended after these by
        // updateFavoriteMediaServer.
        for (int rlitems = 0; rlitems < TreVoloConstants.NV_DRAWER_SIZE; rlitems++) {
            rl = null;
            iv = null;
            switch (rlitems) {
                case TreVoloConstants.NV_DRAWER_MYCHANNEL: {
                    rl = (RelativeLayout) findViewById(R.id.mychannel_layout);
                    iv = (ImageView) findViewById(R.id.mychannel_hlicon);
                }
                break;
                case TreVoloConstants.NV_DRAWER_RADIO: {
                    rl = (RelativeLayout) findViewById(R.id.radio_layout);
                    iv = (ImageView) findViewById(R.id.radio_hlicon);
                }
                break;
                case TreVoloConstants.NV_DRAWER_MUSIC_SERVICE: {
                    rl = (RelativeLayout) findViewById(R.id.musicservice_layout);
                    iv = (ImageView) findViewById(R.id.musicservice_hlicon);
                }
                break;
                case TreVoloConstants.NV_DRAWER_MEDIA_SERVER: {
                    rl = (RelativeLayout) findViewById(R.id.mediaserver_layout);
                    iv = (ImageView) findViewById(R.id.mediaserver_hlicon);
                }
                break;
                case TreVoloConstants.NV_DRAWER_USB: {
                    rl = (RelativeLayout) findViewById(R.id.usb_layout);
                    iv = (ImageView) findViewById(R.id.usb_hlicon);
                }
                break;
                case TreVoloConstants.NV_DRAWER_SPEAKER: {
                    rl = (RelativeLayout) findViewById(R.id.speaker_layout);
                    iv = (ImageView) findViewById(R.id.speaker_hlicon);
                }
                break;
                case TreVoloConstants.NV_DRAWER_SETTINGS: {
                    rl = (RelativeLayout) findViewById(R.id.settings_layout);
                    iv = (ImageView) findViewById(R.id.settings_hlicon);
                }
                break;
                case TreVoloConstants.NV_DRAWER_HELP: {
                    rl = (RelativeLayout) findViewById(R.id.help_layout);
                    iv = (ImageView) findViewById(R.id.help_hlicon);
                }
                break;
            }

            // Fixed rows carry a layout and a highlight icon but no text view. Server rows are the
            // reverse, and updateServerNVDrawer relies on that split.
            rl.setOnClickListener(this);
            nvItem = new NavigationDrawerItem(rl, iv, null);
            mNVDrawerItems.add(nvItem);
        }

        // The order preset1 to preset6 is the index order used by switchToPreset (0 to 5) and by
        // updateChannelStatus.
        presetImages = new ArrayList<>();
        ImageView temp = (ImageView) findViewById(R.id.navigation_preset1);
        temp.setOnClickListener(this);
        presetImages.add(temp);

        temp = (ImageView) findViewById(R.id.navigation_preset2);
        temp.setOnClickListener(this);
        presetImages.add(temp);

        temp = (ImageView) findViewById(R.id.navigation_preset3);
        temp.setOnClickListener(this);
        presetImages.add(temp);

        temp = (ImageView) findViewById(R.id.navigation_preset4);
        temp.setOnClickListener(this);
        presetImages.add(temp);

        temp = (ImageView) findViewById(R.id.navigation_preset5);
        temp.setOnClickListener(this);
        presetImages.add(temp);

        temp = (ImageView) findViewById(R.id.navigation_preset6);
        temp.setOnClickListener(this);
        presetImages.add(temp);

        mMediaServersLayout = (LinearLayout) findViewById(R.id.mediaserver_itemslayout);
        // Both masks start hidden. Their clicks go to onClick, which has no case for them, so a
        // tap on a mask reaches nothing underneath.
        mPresetMask = findViewById(R.id.preset_mask_view);
        mPresetMask.setVisibility(View.GONE);
        mPresetMask.setOnClickListener(this);
        mSettingsMask = findViewById(R.id.settings_mask_view);
        mSettingsMask.setVisibility(View.GONE);
        mSettingsMask.setOnClickListener(this);

        mDividerBottom = findViewById(R.id.divider_2);

        mNavigationDrawerLayout = (LinearLayout) findViewById(R.id.navigation_drawer_layout);

        mHelpShortcut = findViewById(R.id.help_shortcut_layout);
        mHelpShortcut.setOnClickListener(this);
        mHelpBrowse = findViewById(R.id.help_browse_layout);
        mHelpBrowse.setOnClickListener(this);
        mHelpSpeaker = findViewById(R.id.help_speaker_layout);
        mHelpSpeaker.setOnClickListener(this);
        mHelpAllMask = findViewById(R.id.help_all_mask_view);
        mHelpAllMask.setOnClickListener(this);

        mShortcutText = (TextView) findViewById(R.id.help_shortcut_text);
        mBrowseText = (TextView) findViewById(R.id.help_browse_text);
        mSpeakerText = (TextView) findViewById(R.id.help_speaker_text);

        // Kept so showHelp can measure the full scrollable content height, which can be taller
        // than the drawer itself.
        mNaviScrollView = (ScrollView) findViewById(R.id.navi_scrollview);

    }

    /**
     * Walks keys 0 up to the array's size minus one, capped at six. A preset counts as set only
     * with a non-zero source id and a non-empty title, the same test switchToPreset uses. Example:
     * with size 3 and key 1 holding source id 0, preset2 shows its unset icon. A key with no entry
     * leaves its icon unchanged.
     */
    private void updateChannelStatus() {
        if (mJbaSpeaker != null) {
            SparseArray<JBAPresetStatus> presetStatus = mJbaSpeaker.getPresetStatus();
            JBAPresetStatus status;
            for (int i = 0; i < presetStatus.size(); i++) {
                if (i < 6) {
                    status = presetStatus.get(i);
                    if (status != null) {
                        if (status == null || status.getSourceId() == 0 || TextUtils.isEmpty(status.getTitle())) {
                            presetImages.get(i).setImageResource(presetResourceUnsetted.get(i));
                        } else {
                            presetImages.get(i).setImageResource(presetResourceSetted.get(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Volume keys never reach the system volume here; each press returns true. On the speakers
     * page they go out as all-speaker volume events, on the three info pages they are dropped, and
     * on any other page they go to the current speaker through the bus.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mCurrentPage == TreVoloConstants.MAINPAGE_SPEAKER) { //speakers
                bus.post(new MessageEvent("busevent_key_volume_down_all"));
            } else if ((mCurrentPage == TreVoloConstants.MAINPAGE_SPEAKER_INFO) || (mCurrentPage == TreVoloConstants.MAINPAGE_SYSTEM_INFO) || (mCurrentPage == TreVoloConstants.MAINPAGE_SYSTEM_INFO_TIP)) {
                // do nothing at info pages
            } else {
                bus.post(new MessageEvent("busevent_key_volume_down"));
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mCurrentPage == TreVoloConstants.MAINPAGE_SPEAKER) { //speaker
                bus.post(new MessageEvent("busevent_key_volume_up_all"));
            } else if ((mCurrentPage == TreVoloConstants.MAINPAGE_SPEAKER_INFO) || (mCurrentPage == TreVoloConstants.MAINPAGE_SYSTEM_INFO) || (mCurrentPage == TreVoloConstants.MAINPAGE_SYSTEM_INFO_TIP)) {
                // do nothing at info pages
            } else {
                bus.post(new MessageEvent("busevent_key_volume_up"));
            }

        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Key-up for the volume keys is also consumed, matching onKeyDown, so the framework never sees
     * half of a key press.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    /**
     * Long presses of the volume keys are consumed as well. Repeated key-downs still arrive
     * through onKeyDown.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        } else {
            handled = super.onKeyLongPress(keyCode, event);
        }
        return handled;
    }

    /**
     * The single place where pages change. It builds the page's fragment, updates the drawer
     * highlight and title menu, closes the play drawer unless the play screen itself was asked
     * for, and finally records the page and refreshes the play panel.
     */
    private void showFragment(int fragmentpage) {
        // Does nothing while paused. A request for MyChannel is skipped only when MyChannel is
        // already current; every other page is rebuilt even when it is already showing. Example:
        // current RADIO_BROWSE and request RADIO_BROWSE makes a new fragment, while MYCHANNEL to
        // MYCHANNEL is a no-op.
        if (!mPause && (mCurrentPage != fragmentpage || fragmentpage != TreVoloConstants.MAINPAGE_MYCHANNEL)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment mFragment = null;
            switch (fragmentpage) {
                // MyChannel replaces the whole content_frame, while the other pages go into
                // fragment_container inside it. ensureFragmentContainerAdded puts the container
                // back when its view is not found.
                case TreVoloConstants.MAINPAGE_MYCHANNEL: { //MyChannelFragment
                    ensureFragmentContainerAdded();
                    mFragment = MyChannelFragment.newInstance();
                    ((MyChannelFragment) mFragment).setSpeaker(mJbaSpeaker);
                    ft.replace(R.id.content_frame, mFragment);
                    ft.commit();
                    updateNVDrawer(TreVoloConstants.NV_DRAWER_MYCHANNEL);
                    updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_NONE);

                    if (mSearchLayout.getVisibility() == View.VISIBLE) {
                        showBrowseScreen();
                    }

                    // Forgetting the cover URL makes the next track update load the album art
                    // again, because downloadAlbumArt loads only on a URL change.
                    mAlbumArtUrl = "";
                }
                break;
                case TreVoloConstants.MAINPAGE_RADIO_BROWSE: { //RadioFragment first tab
                    ensureFragmentContainerAdded();
                    mFragment = RadioFragment.newInstance();
                    ((RadioFragment) mFragment).setSpeaker(mJbaSpeaker);
                    ((RadioFragment) mFragment).setTabIndex(TreVoloConstants.RADIOPAGE_BROWSE);
                    mRadioTabIndex = TreVoloConstants.RADIOPAGE_BROWSE;
                    ft.replace(R.id.fragment_container, mFragment);
                    ft.commit();
                    // Radio browse turns the drawer and play panel back on. The favorites tab
                    // below does not, so it keeps whatever panel state the previous page left.
                    enableNVDrawerAndPlayPanel();
                    updateNVDrawer(TreVoloConstants.NV_DRAWER_RADIO);
                    updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_SEARCH);

                    if (mSearchLayout.getVisibility() == View.VISIBLE) {
                        showBrowseScreen();
                    }
                }
                break;
                case TreVoloConstants.MAINPAGE_RADIO_FAVORITES: { //RadioFragment second tab
                    ensureFragmentContainerAdded();
                    mFragment = RadioFragment.newInstance();
                    ((RadioFragment) mFragment).setSpeaker(mJbaSpeaker);
                    ((RadioFragment) mFragment).setTabIndex(TreVoloConstants.RADIOPAGE_FAVORITES);
                    mRadioTabIndex = TreVoloConstants.RADIOPAGE_FAVORITES;
                    ft.replace(R.id.fragment_container, mFragment);
                    ft.commit();
                    updateNVDrawer(TreVoloConstants.NV_DRAWER_RADIO);
                    updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_NONE);

                    if (mSearchLayout.getVisibility() == View.VISIBLE) {
                        showBrowseScreen();
                    }
                }
                break;
                case TreVoloConstants.MAINPAGE_SPOTIFY: { //SpotifyFragment
                    ensureFragmentContainerAdded();
                    mFragment = SpotifyFragment.newInstance();
                    ft.replace(R.id.fragment_container, mFragment);
                    ft.commit();
                    updateNVDrawer(TreVoloConstants.NV_DRAWER_MUSIC_SERVICE);
                    updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_NONE);
                    // The Spotify page always hides the play panel. The updateTrackInfo call here
                    // still sees the old mCurrentPage, because the page is recorded only after the
                    // switch.
                    bHidePlayPanelForced = true;
                    updateTrackInfo();
                }
                break;
                case TreVoloConstants.MAINPAGE_MEDIASERVER_TOTAL_LIST: { //ServerBrowseFragment
                    ensureFragmentContainerAdded();
                    mFragment = ServerBrowseFragment.newInstance();
                    ((ServerBrowseFragment) mFragment).setSpeaker(mJbaSpeaker);
                    ft.replace(R.id.fragment_container, mFragment);
                    ft.commit();
                    enableNVDrawerAndPlayPanel();

                    updateNVDrawer(TreVoloConstants.NV_DRAWER_MEDIA_SERVER);
                    updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_REFRESH_MEDIASERVER);

                    if (mSearchLayout.getVisibility() == View.VISIBLE) {
                        showBrowseScreen();
                    }
                }
                break;
                case TreVoloConstants.MAINPAGE_MEDIASERVER: { //ServerBrowseFragment for a selected server
                    ensureFragmentContainerAdded();
                    mFragment = ServerBrowseFragment.newInstance();
                    ((ServerBrowseFragment) mFragment).setSpeaker(mJbaSpeaker);
                    ft.replace(R.id.fragment_container, mFragment);
                    ft.commit();
                    enableNVDrawerAndPlayPanel();

                    // Highlights the saved server whose name equals mCurrentServerName, which
                    // notifyDataSetChanged sets from the speaker's title before asking for this
                    // page.
                    updateServerNVDrawer();
                    updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_NONE);

                    if (mSearchLayout.getVisibility() == View.VISIBLE) {
                        showBrowseScreen();
                    }
                }
                break;
                case TreVoloConstants.MAINPAGE_USB: { //USBBrowseFragment
                    ensureFragmentContainerAdded();
                    mFragment = USBBrowseFragment.newInstance();
                    ((USBBrowseFragment) mFragment).setSpeaker(mJbaSpeaker);
                    ft.replace(R.id.fragment_container, mFragment);
                    ft.commit();
                    enableNVDrawerAndPlayPanel();
                    updateNVDrawer(TreVoloConstants.NV_DRAWER_USB);

                    // Requires a speaker and a numeric browse id. The top-most icon appears only
                    // when the browse id is USB_CBID and the title is not "USB", in any case;
                    // otherwise no option icon is shown.
                    if (!mJbaSpeaker.getTitle().equalsIgnoreCase("USB") && Integer.valueOf(mJbaSpeaker.getBrowseId()) == JBASpeakerConstants.USB_CBID) {
                        updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_HOME);
                    } else {
                        updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_NONE);
                    }

                    if (mSearchLayout.getVisibility() == View.VISIBLE) {
                        showBrowseScreen();
                    }
                }
                break;
                case TreVoloConstants.MAINPAGE_SETTINGS: { //SettingsFragment
                    ensureFragmentContainerAdded();
                    mFragment = SettingsFragment.newInstance();
                    ((SettingsFragment) mFragment).setSpeaker(mJbaSpeaker);
                    ft.replace(R.id.fragment_container, mFragment);
                    ft.commit();
                    TreVoloUtility.sendGAData(mJbaSpeaker, "Settings");
                    updateNVDrawer(TreVoloConstants.NV_DRAWER_SETTINGS);
                    updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_NONE);
                    bHidePlayPanelForced = true;
                    updateTrackInfo();
                }
                break;
                case TreVoloConstants.MAINPAGE_SPEAKER: { //SpeakersFragment
                    // The speakers page resets both backgrounds and drops the current speaker.
                    // Because of that, the later enableNVDrawer calls lock the drawer, and
                    // updateTrackInfo takes its no-speaker branch.
                    ensureFragmentContainerAdded();
                    mFragment = SpeakersFragment.newInstance();
                    ft.replace(R.id.fragment_container, mFragment);
                    ft.commit();
                    mContentLayout.setBackgroundColor(getResources().getColor(R.color.content_bg_no_album));
                    mBackgroundLayout.setBackgroundResource(R.drawable.bg);
                    updateNVDrawer(TreVoloConstants.NV_DRAWER_SPEAKER);
                    updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_REFRESH);
                    //come to this page means the speaker which current controlling need change to null
                    mJbaSpeaker = null;
                }
                break;
                case TreVoloConstants.MAINPAGE_PLAYSCREEN: { //play screen
                    // The play screen is the bottom drawer, not a fragment, so the transaction
                    // begun above is never committed. The flag is set before animateOpen so the
                    // open listener keeps the drawer open. A speaker must be set, because its busy
                    // state decides whether the loading dialog shows.
                    if (!mPlayerSlidingDrawer.isOpened() && !mPlayerSlidingDrawer.isMoving()) {
                        LogUtils.d(TAG, "open slide ");
                        mPlayScreenOpen = true;
                        TreVoloUtility.showProgressDialog(mJbaSpeaker.isBusy(), this, null, "tag_loading", false);
                        mPlayerSlidingDrawer.animateOpen();
                    }
                }
                break;
                case TreVoloConstants.MAINPAGE_SPEAKER_INFO: { //SpeakerInfoFragment
                    ensureFragmentContainerAdded();
                    mFragment = SpeakerInfoFragment.newInstance();
                    ((SpeakerInfoFragment) mFragment).setSpeaker(mJbaSpeaker);
                    ft.replace(R.id.fragment_container, mFragment);
                    ft.commit();
                    mContentLayout.setBackgroundColor(getResources().getColor(R.color.content_bg_no_album));
                    mBackgroundLayout.setBackgroundResource(R.drawable.bg);

                    TreVoloUtility.sendGAData(mJbaSpeaker, "Speaker_Info");
                    updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_NONE);
                }
                break;
                case TreVoloConstants.MAINPAGE_SYSTEM_INFO: { //SystemInfoFragment
                    ensureFragmentContainerAdded();
                    mFragment = SystemInfoFragment.newInstance();
                    ((SystemInfoFragment) mFragment).setSpeaker(mJbaSpeaker);
                    ft.replace(R.id.fragment_container, mFragment);
                    ft.commit();
                    mContentLayout.setBackgroundColor(getResources().getColor(R.color.content_bg_no_album));
                    mBackgroundLayout.setBackgroundResource(R.drawable.bg);
                    updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_SYSTEMINFO);
                }
                break;
                case TreVoloConstants.MAINPAGE_SYSTEM_INFO_TIP: { //SystemInfoTipFragment
                    ensureFragmentContainerAdded();
                    mFragment = SystemInfoTipFragment.newInstance();
                    ft.replace(R.id.fragment_container, mFragment);
                    ft.commit();
                    mContentLayout.setBackgroundColor(getResources().getColor(R.color.content_bg_no_album));
                    mBackgroundLayout.setBackgroundResource(R.drawable.bg);
                    updateMenuItem(TreVoloConstants.ACTIONBAR_MENUTYPE_NONE);
                }
                break;
            }

            // Any page other than the play screen closes an open play drawer. The flag is cleared
            // first, or the close listener would reopen it.
            if ((fragmentpage != TreVoloConstants.MAINPAGE_PLAYSCREEN) && (mPlayerSlidingDrawer.isOpened() || mPlayScreenOpen)) {
                mPlayScreenOpen = false;
                mPlayerSlidingDrawer.animateClose();
            }
            // The page is recorded only after the switch, so calls made inside a case see the
            // previous page. The final updateTrackInfo is the first to see the new one.
            mCurrentPage = fragmentpage;
            mDrawerLayout.closeDrawer(Gravity.START);
            updateTrackInfo();
        }
    }

    /**
     * Checks for the view, not the fragment. The commit runs later, so two calls before it runs
     * could each queue a FragmentContainer.
     */
    private void ensureFragmentContainerAdded() {
        View v = findViewById(R.id.fragment_container);
        if (v == null) {
            // Replacing content_frame also removes any MyChannel fragment that was there, so later
            // pages get a fresh container.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FragmentContainer()).commit();
        }
    }

    /**
     * Pops the back stack only when the container view is currently present.
     */
    private void ensureFragmentContainerRemoved() {
        View v = findViewById(R.id.fragment_container);
        if (v != null) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * First population of the drawer's saved servers and of the USB row and play panel. With no
     * speaker yet, the USB row is hidden and the panel shows its no-song hint.
     */
    private void init() {
        updateFavoriteMediaServer();
        updateSpeakerData();
    }

    /**
     * Rebuilds the saved server rows from DLNAServerDB. Old rows and their mNVDrawerItems entries
     * are dropped first, so the views and the list grow together, and a row's tag equals its list
     * index minus NV_DRAWER_SIZE. Example: names "A", empty, "B" give "A" tag 0 and "B" tag 1; the
     * empty one gets no row.
     */
    private void updateFavoriteMediaServer() {
        //clear the old layout.
        mMediaServersLayout.removeAllViews();
        // Must run before any rows are added, so indexes NV_DRAWER_SIZE and up hold only the
        // servers from this pass.
        clearServerNVItems();

        String sServerName = null;
        NavigationDrawerItem nvItem = null;
        Cursor cursor = DLNAServerDB.getServerCursor(this);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                sServerName = null;
                try {
                    // A cursor without a "name" column logs the error and leaves the name null, so
                    // that row is skipped and the loop goes on to the next one.
                    sServerName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                if (sServerName != null && !sServerName.equals("")) {
                    LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View savedServerView = factory.inflate(R.layout.list_server_item, null);

                    RelativeLayout serverLayout = (RelativeLayout) savedServerView.findViewById(R.id.favoserver_layout);
                    serverLayout.setOnClickListener(this);
                    // The tag is the number of rows added before this one. The click handler reads
                    // the server item at position + 8 in mNVDrawerItems.
                    serverLayout.setTag(mMediaServersLayout.getChildCount());
                    TextView serverText = (TextView) savedServerView.findViewById(R.id.favoserver_text);
                    serverText.setText(sServerName);
                    ImageView serverHLIcon = (ImageView) savedServerView.findViewById(R.id.favoserver_hlicon);
                    mMediaServersLayout.addView(savedServerView);
                    nvItem = new NavigationDrawerItem(null, serverHLIcon, serverText);
                    // Server items have no clickable layout of their own here. Clicks come through
                    // the row's tag, and updateServerNVDrawer matches them by their text view.
                    mNVDrawerItems.add(nvItem);
                }
                cursor.moveToNext();
            }
        }

        // The cursor is closed even when it is empty; only a null cursor is left alone.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Removes from the end until only the fixed drawer items remain. Example: a list of
     * NV_DRAWER_SIZE + 3 loses its last three entries, and a list of NV_DRAWER_SIZE or fewer is
     * untouched.
     */
    private void clearServerNVItems() {
        if (mNVDrawerItems.size() > TreVoloConstants.NV_DRAWER_SIZE) {
            for (int i = mNVDrawerItems.size(); i > TreVoloConstants.NV_DRAWER_SIZE; i--) {
                mNVDrawerItems.remove(i - 1);
            }
        }
    }

    private void updateSpeakerData() {
        updatePreset();
        updateUSBDevice();
        updateTrackInfo();
    }

    private void updatePreset() {
    }

    /**
     * The USB row is shown only when a speaker is set and reports a USB media source. The mask
     * resize is posted to mDividerBottom so it runs after the row's visibility change has been
     * laid out and the heights are current.
     */
    private void updateUSBDevice() {
        NavigationDrawerItem nvdrawerItem = mNVDrawerItems.get(TreVoloConstants.NV_DRAWER_USB);
        if (mJbaSpeaker != null && mJbaSpeaker.hasUSBMediaSource()) {
            nvdrawerItem.getLayout().setVisibility(View.VISIBLE);
        } else {
            nvdrawerItem.getLayout().setVisibility(View.GONE);
        }
        mDividerBottom.post(new Runnable() {
            @Override
            public void run() {
                if (bNVDrawerPresetHintState) {
                    mSettingsMask = findViewById(R.id.settings_mask_view);
                    ViewGroup.LayoutParams params = mSettingsMask.getLayoutParams();
                    // The settings mask covers from the bottom divider to the end of the drawer.
                    // Example: a drawer 1200 px tall with the divider's bottom at 900 gets a 300
                    // px mask.
                    params.height = mNavigationDrawerLayout.getHeight() - mDividerBottom.getBottom();
                    mSettingsMask.requestLayout();
                }
            }
        });
    }

    /**
     * Broadcasts to whatever fragment is listening; this activity does not subscribe to this event
     * itself.
     */
    private void updateBrowseViewUI() {
        bus.post(new MessageEvent("BUSEVENT_UPDATE_BROWSE_VIEW_UI"));
    }

    /**
     * Syncs the bottom panel with the speaker. The source picks which buttons show, the play state
     * picks the texts and the play icon, and then the cover and player fragment are refreshed. The
     * forced-hide flag is applied last and overrides the drawer visibility set earlier.
     */
    private void updateTrackInfo() {
        if (mJbaSpeaker != null) {
            JBATrack trackInfo = mJbaSpeaker.getCurrentTrack();
            if (trackInfo != null) {
                int source = trackInfo.getSource();
                String albumurl = trackInfo.getAlbumArt();
                // A playing track with a negative source whose cover URL contains the host string
                // checked here is treated as internet radio, so it gets the radio button layout
                // and the stop icon.
                if (mJbaSpeaker.isPlaying() && albumurl != null && source < 0 && albumurl.toLowerCase().contains("logo.vtuner.net")) {
                    source = JBASpeakerConstants.INTERNET_RADIO_CBID;
                }

                // Radio sources show only the play button. DMR and unknown sources show no
                // controls. Every other source, stopped included after updatePlayPanel(false),
                // makes prev, play and next visible.
                switch (source) {
                    case JBASpeakerConstants.NO_MUSIC_SOURCE: { //stopped
                        updatePlayPanel(false);
                    }
                    break;
                    case JBASpeakerConstants.INTERNET_RADIO_CBID:
                    case JBASpeakerConstants.FAVORITES_CBID: { //radio
                        mPrevButton.setVisibility(View.GONE);
                        mNextButton.setVisibility(View.GONE);
                        mPlayButton.setVisibility(View.VISIBLE);
                        mFavoriteButton.setVisibility(View.GONE);
                        if (mJbaSpeaker.getFavoriteStatus() == 1) {
                            mFavoriteButton.setImageResource(R.drawable.btn_playpanel_favorite);
                        } else {
                            mFavoriteButton.setImageResource(R.drawable.btn_playpanel_unfavorite);
                        }
                    }
                    break;
                    case JBASpeakerConstants.DMR_CBID:
                    case JBASpeakerConstants.UNKNOWN_MUSIC_SOURCE: {
                        mPrevButton.setVisibility(View.GONE);
                        mNextButton.setVisibility(View.GONE);
                        mPlayButton.setVisibility(View.GONE);
                        mFavoriteButton.setVisibility(View.GONE);
                    }
                    break;
                    default: {
                        mPrevButton.setVisibility(View.VISIBLE);
                        mNextButton.setVisibility(View.VISIBLE);
                        mPlayButton.setVisibility(View.VISIBLE);
                        mFavoriteButton.setVisibility(View.GONE);

                    }
                    break;
                }

                if (mJbaSpeaker.isPlaying()) {
                    if (!TextUtils.equals(mSongText.getText(), trackInfo.getName())) {
                        mSongText.setText(trackInfo.getName());
                    }
                    if (!TextUtils.equals(mArtistText.getText(), trackInfo.getArtistName())) {
                        mArtistText.setText(trackInfo.getArtistName());
                    }
                    // Radio gets a stop icon while playing because onClick sends a stop command,
                    // not play/pause, for radio sources.
                    if (source == JBASpeakerConstants.INTERNET_RADIO_CBID || source == JBASpeakerConstants.FAVORITES_CBID) {
                        mPlayButton.setImageResource(R.drawable.btn_player_stop);
                    } else {
                        mPlayButton.setImageResource(R.drawable.btn_playpanel_pause);
                    }
                    mPlayerSlidingDrawer.setVisibility(View.VISIBLE);
                    mBottomSpace.setVisibility(View.VISIBLE);
                    updatePlayPanel(true);
                } else if (mJbaSpeaker.isPause()) {
                    if (!TextUtils.equals(mSongText.getText(), trackInfo.getName())) {
                        mSongText.setText(trackInfo.getName());
                    }
                    if (!TextUtils.equals(mArtistText.getText(), trackInfo.getArtistName())) {
                        mArtistText.setText(trackInfo.getArtistName());
                    }
                    mPlayButton.setImageResource(R.drawable.btn_playpanel_play);
                    mPlayerSlidingDrawer.setVisibility(View.VISIBLE);
                    mBottomSpace.setVisibility(View.VISIBLE);
                    updatePlayPanel(true);
                } else {
                    // With nothing playing or paused on the play screen, the panel is left as it
                    // is. On any other page it shows the no-song hint.
                    if (mCurrentPage == TreVoloConstants.MAINPAGE_PLAYSCREEN) {

                    } else {
                        mPlayerSlidingDrawer.setVisibility(View.VISIBLE);
                        mBottomSpace.setVisibility(View.VISIBLE);
                        updatePlayPanel(false);
                    }
                }
                // The cover and the player fragment are refreshed only when the speaker has a
                // current track, which downloadAlbumArt needs because it reads that track.
                downloadAlbumArt();
                updateMediaPlayerScreen();
            }

        } else {
            // With no speaker the panel shows the hint and the drawer closes. It stays open only
            // if mPlayScreenOpen still asks for it, because the close listener reopens it in that
            // case.
            updatePlayPanel(false);
            mPlayerSlidingDrawer.setVisibility(View.VISIBLE);
            mBottomSpace.setVisibility(View.VISIBLE);
            mPlayerSlidingDrawer.close();
        }

        if (bHidePlayPanelForced) {
            LogUtils.d(TAG, "bHidePlayPanelForced");
            mPlayerSlidingDrawer.setVisibility(View.GONE);
            mBottomSpace.setVisibility(View.GONE);
        }
    }

    /**
     * With no track, the controls and texts become INVISIBLE rather than GONE, so the hint takes
     * their place without the handle changing height. The cover and both backgrounds also go back
     * to their no-album look.
     */
    private void updatePlayPanel(boolean hasTrack) {
        if (hasTrack) {
            mPlayControlLayout.setVisibility(View.VISIBLE);
            mTextLayout.setVisibility(View.VISIBLE);
            mNoSongHintText.setVisibility(View.INVISIBLE);
        } else {
            mPlayControlLayout.setVisibility(View.INVISIBLE);
            mTextLayout.setVisibility(View.INVISIBLE);
            mNoSongHintText.setVisibility(View.VISIBLE);
            mCoverImage.setImageResource(R.drawable.ic_no_album_for_buttombar_47dp);
            mContentLayout.setBackgroundColor(getResources().getColor(R.color.content_bg_no_album));
            mBackgroundLayout.setBackgroundResource(R.drawable.bg);
        }
    }

    /**
     * Called only from updateTrackInfo after the current track was checked for null. The switch
     * uses the track's reported source, not the radio source inferred there, and an unlisted
     * source keeps the previous mCurrentSourceDrawable.
     */
    private void downloadAlbumArt() {
        int source = mJbaSpeaker.getCurrentTrack().getSource();
        switch (source) {
            case JBASpeakerConstants.UNKNOWN_MUSIC_SOURCE:
            case JBASpeakerConstants.NO_MUSIC_SOURCE: {
                mCurrentSourceDrawable = R.drawable.ic_no_album_for_buttombar_47dp;
                mContentLayout.setBackgroundColor(getResources().getColor(R.color.content_bg_no_album));
            }
            break;
            case JBASpeakerConstants.INTERNET_RADIO_CBID:
            case JBASpeakerConstants.FAVORITES_CBID: {
                mCurrentSourceDrawable = R.drawable.ic_noradio_buttombar_47dp;
            }
            break;
            case JBASpeakerConstants.USB_CBID: {
                mCurrentSourceDrawable = R.drawable.ic_nousb_buttombar_47dp;
            }
            break;
            case JBASpeakerConstants.DMR_CBID:
            case JBASpeakerConstants.MEDIA_SERVER_CBID: {
                mCurrentSourceDrawable = R.drawable.ic_nomedia_buttombar_47dp;
            }
            break;
            case JBASpeakerConstants.SPOTIFY_CBID: {
                mCurrentSourceDrawable = R.drawable.ic_nostreaming_buttombar_47dp;
            }
            break;
        }

        // A track without album art, or with an empty art URL, shows the source icon and clears
        // the remembered URL, so a later track with art always starts a load.
        if (!mJbaSpeaker.getCurrentTrack().isAlbumArtPresent()) {
            mAlbumArtUrl = "";
            mCoverImage.setImageResource(mCurrentSourceDrawable);
            mContentLayout.setBackgroundColor(getResources().getColor(R.color.content_bg_no_album));
            mBackgroundLayout.setBackgroundResource(R.drawable.bg);
        } else {
            if (TextUtils.isEmpty(mJbaSpeaker.getCurrentTrack().getAlbumArt())) {
                mCoverImage.setImageResource(mCurrentSourceDrawable);
                mContentLayout.setBackgroundColor(getResources().getColor(R.color.content_bg_no_album));
                mBackgroundLayout.setBackgroundResource(R.drawable.bg);
                mAlbumArtUrl = "";
            } else {
                // A load starts only when the URL differs from the last one. Repeated status
                // updates for the same song therefore do not reload the cover; clearing
                // mAlbumArtUrl elsewhere forces a reload.
                if (!TextUtils.equals(mAlbumArtUrl, mJbaSpeaker.getCurrentTrack().getAlbumArt())) {
                    mAlbumArtUrl = mJbaSpeaker.getCurrentTrack().getAlbumArt();
                    if (mAlbumArtUrl.equals("")) {
                        mCoverImage.setImageResource(mCurrentSourceDrawable);
                    } else {
                        Picasso.with(this).load(mAlbumArtUrl).into(target);
                    }
                }
            }
        }
    }

    /**
     * Shows the highlight icon only at itemIndex, across the fixed rows and the server rows alike.
     * An index outside the list, such as -1, hides every highlight.
     */
    private void updateNVDrawer(int itemIndex) {
        NavigationDrawerItem nvdrawerItem;
        for (int i = 0; i < mNVDrawerItems.size(); i++) {
            nvdrawerItem = mNVDrawerItems.get(i);
            if (i != itemIndex) {
                nvdrawerItem.getImageView().setVisibility(View.INVISIBLE);
            } else {
                nvdrawerItem.getImageView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fixed rows are always unhighlighted. Server rows are matched by their text against
     * mCurrentServerName, and when none matches, the Media Server row is highlighted instead.
     * Example: a current server name not among the saved rows highlights Media Server.
     */
    private void updateServerNVDrawer() {
        NavigationDrawerItem nvdrawerItem;
        boolean selectFavoriteServer = false;
        for (int i = 0; i < mNVDrawerItems.size(); i++) {
            nvdrawerItem = mNVDrawerItems.get(i);
            if (i < TreVoloConstants.NV_DRAWER_SIZE) {
                nvdrawerItem.getImageView().setVisibility(View.INVISIBLE);
            } else {
                if (nvdrawerItem.getTextView().getText().toString().equals(mCurrentServerName)) {
                    nvdrawerItem.getImageView().setVisibility(View.VISIBLE);
                    selectFavoriteServer = true;
                } else {
                    nvdrawerItem.getImageView().setVisibility(View.INVISIBLE);
                }
            }
        }
        if (!selectFavoriteServer) {
            nvdrawerItem = mNVDrawerItems.get(TreVoloConstants.NV_DRAWER_MEDIA_SERVER);
            nvdrawerItem.getImageView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recreates the player fragment only if the field is null; otherwise it asks the existing
     * fragment to redraw from the speaker it already holds.
     */
    private void updateMediaPlayerScreen() {
        if (mMediaPlayerFragment == null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            mMediaPlayerFragment = MediaPlayerFragment.newInstance();
            mMediaPlayerFragment.setSpeaker(mJbaSpeaker);
            t.replace(R.id.player_content, mMediaPlayerFragment);
            t.commit();
        } else {
            mMediaPlayerFragment.updateUI();
        }
    }

    /**
     * The flag is cleared right after the welcome activity starts. The BUSEVENT_PERMISSION_DENIED
     * branch sets it again, so the welcome screen returns on the next launch.
     */
    private void checkFirstLaunch() {
        if (TreVoloUtility.isFirstLaunch(this)) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            TreVoloUtility.setFirstLaunch(this, false);
        }
    }

    /**
     * Shows the help overlay on the first drawer open only, then clears the stored flag.
     */
    private void checkFirstOpenNVDrawer() {
        if (TreVoloUtility.isFirstOpenNVDrawer(this)) {
            showHelp(View.VISIBLE);
            TreVoloUtility.setFirstOpenNVDrawer(this, false);
        }
    }

    /**
     * Reuses one Toast so quick repeated messages replace each other instead of queuing. The text
     * check assumes the toast's view is a LinearLayout whose first child is the TextView.
     */
    public void showAToast(String st) {
        if (mToast == null || mToast.getView() == null) {
            mToast = Toast.makeText(this, st, Toast.LENGTH_SHORT);
        } else {
            // update the text while showing, or when it differs from the last message
            if (mToast.getView().isShown()
                    || !st.equals(((TextView) ((LinearLayout) mToast.getView()).getChildAt(0)).getText().toString())) {
                mToast.setText(st);
            }
        }
        // show is called even when the text is unchanged, so repeating a message keeps it on
        // screen.
        mToast.show();
    }

    /**
     * Opens the drawer with the preset and settings masks up and shows the hint toast. The
     * settings mask height is measured the same way as in updateUSBDevice, and the masks stay
     * until the drawer closes.
     */
    private void showNVDrawerBrowseArea() {
        bNVDrawerPresetHintState = true;
        mDrawerLayout.openDrawer(Gravity.START);
        mPresetMask.setVisibility(View.VISIBLE);
        mSettingsMask.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = mSettingsMask.getLayoutParams();
        params.height = mNavigationDrawerLayout.getHeight() - mDividerBottom.getBottom();
        mSettingsMask.requestLayout();
        showAToast(getString(R.string.preset_hint));
    }

    private void showNVDrawerAllArea() {
        bNVDrawerPresetHintState = false;
        mPresetMask.setVisibility(View.GONE);
        mSettingsMask.setVisibility(View.GONE);
    }

    /**
     * The pair below toggles the drawer lock and the forced-hide flag together. Each then calls
     * updateTrackInfo so the panel follows the new flag at once.
     */
    private void disableNVDrawerAndPlayPanel() {
        disableNVDrawer();
        bHidePlayPanelForced = true;
        updateTrackInfo();
    }

    private void enableNVDrawerAndPlayPanel() {
        enableNVDrawer();
        bHidePlayPanelForced = false;
        updateTrackInfo();
    }

    private void disableNVDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerImage.setVisibility(View.GONE);
    }

    /**
     * The drawer can be unlocked only with a speaker chosen; without one this locks it closed and
     * hides the drawer icon.
     */
    private void enableNVDrawer() {
        if (mJbaSpeaker != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerImage.setVisibility(View.VISIBLE);
        } else {
            disableNVDrawer();
        }
    }

    private void showLinkIcon(int visibility) {
        mLinkGroupImage.setVisibility(visibility);
    }

    /**
     * Wi-Fi turned off with the hotspot on still refreshes discovery. Without the hotspot, UPnP
     * stops and a dialog offers Wi-Fi settings or exit. Enabling Wi-Fi and new scan results
     * refresh discovery only if the SSID changed.
     */
    @Override
    public void onWifiStateChanged(String tag) {
        LogUtils.v(TAG, "onWifiStateChanged:" + tag);
        if (TextUtils.equals(tag, JBAConstants.TAG_WIFI_STATE_DISABLED)) {
            // 13: wifi hotspot enabled
            if (TreVoloUtility.getWifiApState(this) == 13) {
                callRefreshUpnp(false);
            } else {
                stopUpnpService();
                // The no-Wi-Fi dialog is not shown while the setup wizard reports itself as
                // showing.
                if (!JBApp.isSetupWizardShow()) {
                    TreVoloUtility.showAlertDialog(this, getString(R.string.no_wifi_message),
                            getString(R.string.dialog_title_alert), getString(android.R.string.ok), getString(R.string.exit),
                            TreVoloUtility.getDialogBtnClickListener(new LaunchWifiSettingsCallback()), "tag_no_network", false);
                }
                mCurrentSSID = "";
            }
        } else if (TextUtils.equals(tag, JBAConstants.TAG_WIFI_STATE_ENABLED)) {
            callRefreshUpnp(false);
        } else if (TextUtils.equals(tag, JBAConstants.TAG_WIFI_RESULT_AVAILABLE)) {
            callRefreshUpnp(false);
        } else if (TextUtils.equals(tag, JBAConstants.TAG_WIFI_STATE_CHANGED)) {

        }
    }

    /**
     * startUpnp runs on a new thread each time it is called, so onCreate does not wait for it.
     */
    private void startUpnpService() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JBAUpnpManager.getInstance().startUpnp();
            }
        }).start();
    }

    /**
     * Refreshes the UPnP search only when the SSID changed or isForced is true; every call in this
     * class passes false. Example: scan results on the same network do nothing, and joining a
     * different network starts a new search and records that SSID.
     */
    private void callRefreshUpnp(boolean isForced) {
        String ssid = TreVoloUtility.getCurentWifiSSID(this);
        if (!TextUtils.equals(ssid, mCurrentSSID) || isForced) {
            JBAUpnpManager.getInstance().refreshUpnpSearch();
            mCurrentSSID = ssid;
        }
    }

    private void stopUpnpService() {
        JBAUpnpManager.getInstance().stopUpnp();
    }

    /**
     * Syncing after onPostCreate lets the toggle read the drawer's restored open state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    /**
     * Passes configuration changes to the drawer toggle so it can update its own state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * presetKey is 0-based, while the speaker's play command is 1-based. Example: tapping preset3
     * gives index 2 and sends sendPresetPlayCommand(3). An empty preset shows a toast and leaves
     * mLastPage unchanged.
     */
    private void switchToPreset(int presetKey) {
        if (mJbaSpeaker != null) {
            JBAPresetStatus status = mJbaSpeaker.getPresetStatus(presetKey);
            if (status == null || status.getSourceId() == 0 || TextUtils.isEmpty(status.getTitle())) {
                showAToast(getString(R.string.preset_empty));
            } else {
                // Remembering the page lets closing the player after a preset from MyChannel send
                // a home screen command instead of a back command.
                mLastPage = mCurrentPage;
                mJbaSpeaker.sendPresetPlayCommand(presetKey + 1);
            }
        }
    }

    private void setFavoriteStation() {
        if (mJbaSpeaker != null) {
            mJbaSpeaker.sendFavoriteCommand(this);
        }
    }

    /**
     * The content becomes INVISIBLE rather than GONE, and the drawer is locked while searching.
     * showBrowseScreen reverses all three, and both onBackPressed and showFragment call it when
     * the search layout is visible.
     */
    private void showSearchScreen() {
        mBrowseLayout.setVisibility(View.GONE);
        mSearchLayout.setVisibility(View.VISIBLE);
        mContentLayout.setVisibility(View.INVISIBLE);
        disableNVDrawer();
    }

    private void showBrowseScreen() {
        mSearchLayout.setVisibility(View.GONE);
        mBrowseLayout.setVisibility(View.VISIBLE);
        mContentLayout.setVisibility(View.VISIBLE);
        enableNVDrawer();
    }

    /**
     * Used after a server name is accepted by the speaker. The browse type is set before the
     * command so the speaker's reply is parsed as browse content.
     */
    private void sendBrowseServerCommand() {
        mJbaSpeaker.setParseDataType(JBASpeaker.BROWSE_CONTENT);
        mJbaSpeaker.sendMediaBrowseCommand(JBASpeakerConstants.MEDIA_SERVER_ID);
    }

    /**
     * The player buttons, the USB row and the MyChannel row use mJbaSpeaker without a null check.
     * Those controls are only reachable while the drawer is unlocked or the panel is visible,
     * which needs a speaker.
     */
    @Override
    public void onClick(View v) {
        int index;
        switch (v.getId()) {
            case R.id.title_drawer_icon: {
                // Clearing the wait-for-play flag lets notifyDataSetChanged route browse results
                // to pages again.
                MainSingleton.getInstance(this).setWaitForPlay(false);
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
            break;
            case R.id.link_group_icon: {
                MessageEvent linkEvent = new MessageEvent("busevent_link_group");
                bus.post(linkEvent);
            }
            break;
            case R.id.title_option_icon: {
                // NONE does nothing. REFRESH has no break and falls into REFRESH_MEDIASERVER, so
                // both post busevent_menu_refresh.
                switch (mMenuType) {
                    case TreVoloConstants.ACTIONBAR_MENUTYPE_NONE: {//none
                    }
                    break;
                    case TreVoloConstants.ACTIONBAR_MENUTYPE_REFRESH: { //refresh
                    }
                    case TreVoloConstants.ACTIONBAR_MENUTYPE_REFRESH_MEDIASERVER: {
                        MessageEvent event = new MessageEvent("busevent_menu_refresh");
                        bus.post(event);
                    }
                    break;
                    case TreVoloConstants.ACTIONBAR_MENUTYPE_SEARCH: { //search
                        showSearchScreen();
                    }
                    break;
                    case TreVoloConstants.ACTIONBAR_MENUTYPE_HOME: { //top-most
                        MessageEvent event = new MessageEvent("busevent_menu_home");
                        bus.post(event);
                    }
                    break;
                    case TreVoloConstants.ACTIONBAR_MENUTYPE_SYSTEMINFO://system info
                        showFragment(TreVoloConstants.MAINPAGE_SYSTEM_INFO_TIP);
                        break;
                }
            }
            break;
            case R.id.search_clear_icon: {
                mSearchEditText.setText("");
            }
            break;
            case R.id.search_search_icon: {
                String searchKeyWord = mSearchEditText.getText().toString();
                // The HTTP post runs off the UI thread. The analytics event records the same
                // keyword the task sends.
                new PostSearchValueTask().execute(searchKeyWord);
                TreVoloUtility.sendGAData(mJbaSpeaker, "Radio_Search", searchKeyWord);
            }
            break;

            case R.id.mychannel_layout: {
                TreVoloUtility.sendGAData(mJbaSpeaker, "MyChannel");
                // A visible highlight means MyChannel is already showing, so the tap just closes
                // the drawer. Otherwise the speaker is asked for its home screen, and the page
                // change arrives through notifyDataSetChanged's HOMESCREEN route.
                if (mNVDrawerItems.get(TreVoloConstants.NV_DRAWER_MYCHANNEL).getImageView().getVisibility() == View.VISIBLE) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mJbaSpeaker.sendHomeScreenCommand(false);
                }
            }
            break;
            case R.id.navigation_preset1: {
                index = 0;
                switchToPreset(index);
            }
            break;
            case R.id.navigation_preset2: {
                index = 1;
                switchToPreset(index);
            }
            break;
            case R.id.navigation_preset3: {
                index = 2;
                switchToPreset(index);
            }
            break;
            case R.id.navigation_preset4: {
                index = 3;
                switchToPreset(index);
            }
            break;
            case R.id.navigation_preset5: {
                index = 4;
                switchToPreset(index);
            }
            break;
            case R.id.navigation_preset6: {
                index = 5;
                switchToPreset(index);
            }
            break;
            case R.id.radio_layout: {
                // No page is opened here. The BUSEVENT_INTERNET_OK branch in onEvent is what sends
                // the radio browse command.
                TreVoloUtility.checkInternetConnection(this, true);
            }
            break;
            case R.id.musicservice_layout: {
                TreVoloUtility.sendGAData(mJbaSpeaker, "MusicService");
                // If the Spotify app is installed it is launched by package name; otherwise the
                // in-app Spotify page is shown.
                if (TreVoloUtility.isAppInstalled(this, "com.spotify.music")) {
                    TreVoloUtility.launchApp(this, "com.spotify.music");
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    showFragment(TreVoloConstants.MAINPAGE_SPOTIFY);
                }
            }
            break;
            case R.id.mediaserver_layout: {
                TreVoloUtility.sendGAData(mJbaSpeaker, "MediaServer");
                // An empty server name is posted, and on success sendBrowseServerCommand asks the
                // speaker to browse media servers.
                new PostServerValueTask().execute("");
            }
            break;
            case R.id.usb_layout: {
                TreVoloUtility.sendGAData(mJbaSpeaker, "USB");
                // Sets the browse type before the browse command, as sendBrowseServerCommand does,
                // so the USB listing is parsed as browse content.
                mJbaSpeaker.setParseDataType(JBASpeaker.BROWSE_CONTENT);
                mJbaSpeaker.sendMediaBrowseCommand(JBASpeakerConstants.USB_ID);
            }
            break;
            case R.id.speaker_layout: {
                showFragment(TreVoloConstants.MAINPAGE_SPEAKER);
            }
            break;
            case R.id.settings_layout: {
                //show settings
                showFragment(TreVoloConstants.MAINPAGE_SETTINGS);
            }
            break;
            case R.id.help_layout: {
                //show help page
                TreVoloUtility.sendGAData(mJbaSpeaker, "Help");
                showHelp(View.VISIBLE);
            }
            break;
            case R.id.favoserver_layout: {
                // The row tag is the row's place among the saved server rows, whose items start at
                // index 8.
                int position = (Integer) v.getTag();
                // The name posted is the row's text, which updateServerNVDrawer later compares
                // against mCurrentServerName.
                NavigationDrawerItem nvItem = mNVDrawerItems.get(position + TreVoloConstants.NV_DRAWER_SIZE);
                new PostServerValueTask().execute(nvItem.getTextView().getText().toString());
            }
            break;
            case R.id.help_all_mask_view:
            case R.id.help_browse_layout:
            case R.id.help_shortcut_layout:
            case R.id.help_speaker_layout: {
                showHelp(View.GONE);
            }
            break;
            case R.id.playpanel_prev_button: {
                mJbaSpeaker.sendPrevCommand();
            }
            break;
            case R.id.playpanel_play_button: {
                JBATrack trackInfo = mJbaSpeaker.getCurrentTrack();
                // Radio sources stop instead of pausing, matching the stop icon updateTrackInfo
                // shows for them while playing.
                if ((trackInfo.getSource() == JBASpeakerConstants.INTERNET_RADIO_CBID) || (trackInfo.getSource() == JBASpeakerConstants.FAVORITES_CBID)) {
                    mJbaSpeaker.sendStopCommand();
                } else {
                    mJbaSpeaker.sendPlayPauseCommand();
                }
            }
            break;
            case R.id.playpanel_next_button: {
                mJbaSpeaker.sendNextCommand();
            }
            break;
            case R.id.playpanel_favorite_button: {
                setFavoriteStation();
            }
            break;
        }
    }

    /**
     * Shows or hides the whole help overlay together. The mask is sized to the taller of the
     * scroll content and the drawer, so it covers every row even when the list scrolls.
     */
    private void showHelp(int visibility) {
        mHelpShortcut.setVisibility(visibility);
        mHelpBrowse.setVisibility(visibility);
        mHelpSpeaker.setVisibility(visibility);
        mHelpAllMask.setVisibility(visibility);

        mShortcutText.setVisibility(visibility);
        mBrowseText.setVisibility(visibility);
        mSpeakerText.setVisibility(visibility);

        ViewGroup.LayoutParams params = mHelpAllMask.getLayoutParams();
        params.height = Math.max(mNaviScrollView.getChildAt(0).getHeight(), mNavigationDrawerLayout.getHeight());
        mHelpAllMask.requestLayout();
    }

    /**
     * greenrobot EventBus calls onEvent on the posting thread in its default mode, which is why
     * the branches that show dialogs or toasts wrap them in runOnUiThread.
     */
    public void onEvent(MessageEvent event) {
        LogUtils.v(TAG, "onEvent:" + event.getMessageEvent());
        // Choosing a speaker: a zone uses its master speaker, and a single speaker is looked up by
        // uuid. On success the activity registers as its notifier, arms the 5 s timer and asks for
        // the home screen.
        if (event.getMessageEvent().equals("busevent_main_to_mychannel")) {
            Bundle bundle = event.getExtraBundleData();
            boolean isZoneSpeaker = bundle.getBoolean("zone_speaker", false);
            String uuid = bundle.getString("speaker_uuid");
            String ssid = bundle.getString("zone_ssid");
            if (isZoneSpeaker) {
                JBAZone mJbaZone = JBAZoneController.getInstance().getZone(ssid);
                mJbaSpeaker = mJbaZone.getMasterSpeaker();
            } else {
                if (uuid != null) {
                    mJbaSpeaker = JBASpeakerController.getInstance().getSpeaker(uuid);
                } else {

                }
            }
            if (mJbaSpeaker != null) {
                mCurrentIsZone = isZoneSpeaker;
                mCurrentUuid = uuid;
                mCurrentZoneSsid = ssid;
                // Registering here is what routes this speaker's data changes into
                // notifyDataSetChanged.
                mJbaSpeaker.addNotifier(this);
                mCmdTimerFlag = true;
                // If no HOMESCREEN message clears mCmdTimerFlag within 5 seconds, the timer shows
                // MyChannel anyway.
                setTimeoutMethod();
                mJbaSpeaker.sendHomeScreenCommand(true);
                TreVoloUtility.setLastConnectedSpeakerUuid(this, uuid);
                if (mMediaPlayerFragment != null) {
                    mMediaPlayerFragment.setSpeaker(mJbaSpeaker);
                }
            } else {
                LogUtils.e(TAG, "Error can't find click speaker");
            }
        } else if (event.getMessageEvent().equals("BUSEVENT_MAIN_TO_INFO")) {
            // Speaker info sets mJbaSpeaker the same way, but without adding a notifier, arming a
            // timer or saving the uuid.
            Bundle bundle = event.getExtraBundleData();
            boolean isZoneSpeaker = bundle.getBoolean("zone_speaker", false);
            String uuid = bundle.getString("speaker_uuid");
            if (isZoneSpeaker) {
                String ssid = bundle.getString("zone_ssid");
                JBAZone mJbaZone = JBAZoneController.getInstance().getZone(ssid);
                mJbaSpeaker = mJbaZone.getMasterSpeaker();
            } else {
                if (uuid != null) {
                    mJbaSpeaker = JBASpeakerController.getInstance().getSpeaker(uuid);
                } else {

                }
            }
            showFragment(TreVoloConstants.MAINPAGE_SPEAKER_INFO);
        } else if (event.getMessageEvent().equals("busevent_nvdrawer_show_browse_hint")) {
            showNVDrawerBrowseArea();
        } else if (event.getMessageEvent().equals("busevent_nvdrawer_enabled")) {
            enableNVDrawerAndPlayPanel();
        } else if (event.getMessageEvent().equals("busevent_nvdrawer_disabled")) {
            disableNVDrawerAndPlayPanel();
        } else if (event.getMessageEvent().equals("busevent_nvdrawer_mychannel")) {
            enableNVDrawerAndPlayPanel();
            updateNVDrawer(TreVoloConstants.NV_DRAWER_MYCHANNEL);
        } else if (event.getMessageEvent().equals("busevent_menu_change_menutype")) {
            updateMenuItem(event.getExtraIntData());
        } else if (event.getMessageEvent().equals("busevent_media_server_update")) {
            updateFavoriteMediaServer();
        } else if (event.getMessageEvent().equals("busevent_main_to_serverhome")) {
            // Posts the current server name again. On success sendBrowseServerCommand runs, as it
            // does for a drawer tap on that server.
            new PostServerValueTask().execute(mCurrentServerName);
        } else if (event.getMessageEvent().equals("busevent_link_group_disabled")) {
            showLinkIcon(View.GONE);
        } else if (event.getMessageEvent().equals("busevent_link_group_enabled")) {
            // Re-applying the current menu type brings the link icon back only when that type is
            // REFRESH.
            updateMenuItem(mMenuType);
        } else if (event.getMessageEvent().equals("BUSEVENT_UPDATE_MEDIA_SOURCE_TEXT")) {
            mMediaSourceText.setText(MainSingleton.getInstance(this).getMediaSource());
        } else if (event.getMessageEvent().equals("BUSEVENT_GET_SOCKET_ERROR")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TreVoloUtility.showProgressDialog(false, TreVoloMainActivity.this, null, null, true);
                }
            });

        } else if (event.getMessageEvent().equals("BUSEVENT_PLAY_PRESET_ERROR")) {
            final int error = event.getExtraIntData();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TreVoloUtility.showAlertDialog(TreVoloMainActivity.this, getString(error), null,
                            getString(android.R.string.ok), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TreVoloUtility.dismissDialog(dialog);
                                }
                            }, "tag_preset_error", true);
                }
            });
        } else if (event.getMessageEvent().equals("BUSEVENT_SET_PRESET_ERROR")) {
            final int error = event.getExtraIntData();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TreVoloUtility.showAlertDialog(TreVoloMainActivity.this, getString(error), null,
                            getString(android.R.string.ok), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TreVoloUtility.dismissDialog(dialog);
                                }
                            }, "tag_preset_error", false);
                }
            });
        } else if (event.getMessageEvent().equals("BUSEVENT_PERMISSION_DENIED")) {
            // Sets the first-launch flag again so the welcome flow repeats on the next start, then
            // closes the activity.
            TreVoloUtility.setFirstLaunch(this, true);
            finish();
        } else if (event.getMessageEvent().equals("BUSEVENT_SYSTEM_INFO")) {
            showFragment(TreVoloConstants.MAINPAGE_SYSTEM_INFO);
        } else if (event.getMessageEvent().equals("BUSEVENT_CMD_TIMEOUT")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TreVoloUtility.showAlertDialog(TreVoloMainActivity.this, getString(R.string.speaker_no_response), getString(R.string.dialog_title_alert),
                            getString(R.string.retry), getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both buttons dismiss the dialog; only the negative button
                                    // also returns to the speakers list. The positive button,
                                    // labeled retry, sends nothing itself.
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        showFragment(TreVoloConstants.MAINPAGE_SPEAKER);
                                    }

                                    TreVoloUtility.dismissDialog(dialog);
                                }
                            }, "tag_no_response", false);
                }
            });
        } else if (event.getMessageEvent().equals("BUSEVENT_SPEAKER_TCP_BRIDGE_BREAKED")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TreVoloUtility.showAlertDialog(TreVoloMainActivity.this, getString(R.string.network_error), getString(R.string.network_error_title),
                            getString(android.R.string.ok), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showFragment(TreVoloConstants.MAINPAGE_SPEAKER);
                                    TreVoloUtility.dismissDialog(dialog);
                                }
                            }, "tag_no_response", true);
                }
            });
        } else if (event.getMessageEvent().equals("BUSEVENT_PLAY_PRESET")) {
            // The extra int is passed straight to switchToPreset, so it must be the 0-based preset
            // key.
            switchToPreset(event.getExtraIntData());
        } else if (event.getMessageEvent().equals("BUSEVENT_POWER_OFF")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TreVoloUtility.showAlertDialog(TreVoloMainActivity.this, getString(R.string.power_off), null,
                            getString(android.R.string.ok), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming the power-off dialog removes the speaker from
                                    // JBASpeakerManager before the speakers list is shown, so the
                                    // list no longer includes it.
                                    if (mJbaSpeaker != null) {
                                        JBASpeakerManager.getInstance().onSpeakerRemoved(mJbaSpeaker);
                                    }
                                    showFragment(TreVoloConstants.MAINPAGE_SPEAKER);
                                    TreVoloUtility.dismissDialog(dialog);
                                }
                            }, "tag_power_off", false);
                }
            });
        } else if (event.getMessageEvent().equals("BUSEVENT_INTERNET_OK")) {
            TreVoloUtility.sendGAData(mJbaSpeaker, "Radio_Station");
            // Reached after the internet check started from the drawer's radio row or from back on
            // an empty search result, and it needs a current speaker.
            mJbaSpeaker.setParseDataType(JBASpeaker.BROWSE_CONTENT);
            mJbaSpeaker.sendMediaBrowseCommand(JBASpeakerConstants.INTERNET_RADIO_ID);
        } else if (event.getMessageEvent().equals("BUSEVENT_INTERNET_FAIL")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TreVoloUtility.showAlertDialog(TreVoloMainActivity.this, getString(R.string.no_internet), null,
                            getString(android.R.string.ok), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TreVoloUtility.dismissDialog(dialog);
                                }
                            }, "tag_no_internet", true);
                }
            });
        } else if (event.getMessageEvent().equals("BUSEVENT_SET_PRESET_OK")) {
            int id;
            // Any preset type other than station or song shows the folder message, including
            // unknown values.
            switch (event.getExtraIntData()) {
                case TreVoloConstants.PRESET_INTERNET_RADIO: {
                    id = R.string.preset_station;
                }
                break;
                case TreVoloConstants.PRESET_TYPE_SONG: {
                    id = R.string.preset_song;
                }
                break;
                case TreVoloConstants.PRESET_TYPE_FOLDER: {
                    id = R.string.preset_folder;
                }
                break;
                default: {
                    id = R.string.preset_folder;
                }
                break;
            }
            final int sId = id;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TreVoloMainActivity.this, getString(sId), Toast.LENGTH_SHORT).show();
                }
            });

        } else if (event.getMessageEvent().equals("BUSEVENT_MYCHANNEL_TO_MAIN")) {
            showFragment(TreVoloConstants.MAINPAGE_SPEAKER);
        }
    }

    /**
     * The checks run in priority order: the drawer (help overlay first), then an open play drawer,
     * then the search screen, then each page's own back rule. Only one branch acts per press.
     */
    public void onBackPressed() {
        LogUtils.d(TAG, "onBackPressed : ", mCurrentPage);

        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            if (mHelpShortcut.getVisibility() == View.VISIBLE) {
                showHelp(View.GONE);
            } else {
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        } else if (mPlayerSlidingDrawer.isOpened() && mDrawerLayout.getVisibility() == View.VISIBLE) {
            // The play drawer is not closed here; the command goes to the speaker. A busy speaker
            // or a preset started from MyChannel gets a home screen command, and anything else a
            // back command.
            MainSingleton.getInstance().setNeedUpdatePreset(false);
            if (mJbaSpeaker.isBusy()) {
                mJbaSpeaker.sendHomeScreenCommand(true);
            } else {
                if (mLastPage == TreVoloConstants.MAINPAGE_MYCHANNEL) { //back to main page, update data.
                    mJbaSpeaker.sendHomeScreenCommand(false);
                } else {
                    mJbaSpeaker.sendBackCommand();
                }
            }
        } else if (mSearchLayout.getVisibility() == View.VISIBLE) {
            showBrowseScreen();//back
        } else if (mCurrentPage == TreVoloConstants.MAINPAGE_SETTINGS) { //settings
            // When the settings page has an inner fragment showing, that fragment handles back
            // through the bus; otherwise the activity goes to MyChannel.
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.settings_container);
            if (f != null && f.isVisible()) {
                final MessageEvent event = new MessageEvent("busevent_settings_back");
                bus.post(event);
            } else {
                showFragment(TreVoloConstants.MAINPAGE_MYCHANNEL); //back to my channel page.
            }
        } else if (mCurrentPage == TreVoloConstants.MAINPAGE_SPEAKER) { //SpeakersFragment
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.speakers_container);
            if (f != null && f.isVisible()) {
                final MessageEvent event = new MessageEvent("busevent_speakers_back");
                bus.post(event);
            } else {
                // The speakers page normally has no speaker, because showFragment clears it, so
                // back exits the whole task through finishAffinity. With a speaker set, the
                // default back runs instead.
                if (mJbaSpeaker != null) {
                    super.onBackPressed();
                } else {
                    finishAffinity();
                }
            }
        } else if (mCurrentPage == TreVoloConstants.MAINPAGE_SPEAKER_INFO) { //SpeakerInfoFragment
            showFragment(TreVoloConstants.MAINPAGE_SPEAKER);//back
        } else if (mCurrentPage == TreVoloConstants.MAINPAGE_SYSTEM_INFO) {
            showFragment(TreVoloConstants.MAINPAGE_SPEAKER_INFO);//back
        } else if (mCurrentPage == TreVoloConstants.MAINPAGE_SYSTEM_INFO_TIP) {
            showFragment(TreVoloConstants.MAINPAGE_SYSTEM_INFO);
        } else if (mCurrentPage == TreVoloConstants.MAINPAGE_SPOTIFY) { //SpotifyFragment
            showFragment(TreVoloConstants.MAINPAGE_MYCHANNEL);//back
        } else if (mCurrentPage == TreVoloConstants.MAINPAGE_MEDIASERVER) {
            if (mJbaSpeaker != null) {
                // When the speaker reports browse page 2 under the media server id, back returns
                // to the server list by posting an empty server name again, as the drawer's Media
                // Server row does. Otherwise the speaker gets a back command.
                if (mJbaSpeaker.getBrowsePage() == 2
                        && Integer.valueOf(mJbaSpeaker.getBrowseId()) == JBASpeakerConstants.MEDIA_SERVER_CBID) {
                    new PostServerValueTask().execute("");
                } else {
                    mJbaSpeaker.sendBackCommand();
                }
            }
        } else if (mCurrentPage == TreVoloConstants.MAINPAGE_RADIO_BROWSE) { //RadioFragment
            // Back from a search with no results runs the internet check again, which leads to a
            // fresh radio browse instead of stepping back through the search.
            if (mJbaSpeaker != null && TextUtils.equals(mJbaSpeaker.getTitle(), "Search") && mJbaSpeaker.getBrowsedItemList().isEmpty()) {
                TreVoloUtility.checkInternetConnection(this, true);
            } else {
                if (mJbaSpeaker != null) {
                    if (mJbaSpeaker.isHomeScreen()) {
                        super.onBackPressed();
                    } else {
                        mJbaSpeaker.sendBackCommand();
                    }
                } else {
                    finishAffinity();
                }
            }
        } else {
            if (mJbaSpeaker != null) {
                if (mJbaSpeaker.isHomeScreen()) {
                    super.onBackPressed();
                } else {
                    mJbaSpeaker.sendBackCommand();
                }
            } else {
                finishAffinity();
            }
        }
    }

    /**
     * Every route goes through mHandler, so showFragment and the view updates run on the main
     * looper whichever thread calls this. Browse changes are checked first, then the player screen
     * id, then play changes, then status changes, and at most one message is sent.
     */
    @Override
    public void notifyDataSetChanged() {
        if (mJbaSpeaker != null) {
            LogUtils.v(TAG, "notifyDataSetChanged " + mJbaSpeaker.getDataChangeType() + " : " + mJbaSpeaker.getScreenId());
            Message m = new Message();
            // A browse change whose screen id is the home screen goes to MyChannel even while
            // waiting for play. That message also clears mCmdTimerFlag.
            if (TextUtils.equals(mJbaSpeaker.getDataChangeType(), JBASpeakerConstants.DATACHANGED_BROWSE)) {
                if (TextUtils.equals(mJbaSpeaker.getScreenId(), JBASpeakerConstants.HOMESCREEN_ID)) {
                    // go to my channel page
                    m.what = TreVoloConstants.MAINPAGE_HANDLER_HOMESCREEN;
                    mHandler.sendMessage(m);
                } else {
                    // Other browse changes are ignored on the home screen and while
                    // MainSingleton's wait-for-play flag is set.
                    if (!mJbaSpeaker.isHomeScreen() && !MainSingleton.getInstance(this).getWaitForPlay()) {
                        int page = mJbaSpeaker.getBrowsePage();
                        if (page == 1 || page == 0) {
                            // The browse id must be numeric. On pages 0 and 1 an id outside these
                            // four cases sends no message, so the page stays as it is.
                            switch (Integer.valueOf(mJbaSpeaker.getBrowseId())) {
                                case JBASpeakerConstants.USB_CBID: {
                                    m.what = TreVoloConstants.MAINPAGE_HANDLER_BROWSEUSB;
                                    mHandler.sendMessage(m);
                                }
                                break;
                                case JBASpeakerConstants.MEDIA_SERVER_CBID: {
                                    m.what = TreVoloConstants.MAINPAGE_HANDLER_BROWSESERVERLIST;
                                    mHandler.sendMessage(m);
                                }
                                break;
                                case JBASpeakerConstants.FAVORITES_CBID: {
                                    m.what = TreVoloConstants.MAINPAGE_HANDLER_BROWSEFAVORITES;
                                    mHandler.sendMessage(m);
                                }
                                break;
                                case JBASpeakerConstants.INTERNET_RADIO_CBID: {
                                    m.what = TreVoloConstants.MAINPAGE_HANDLER_BROWSERADIO;
                                    mHandler.sendMessage(m);
                                }
                                break;
                            }
                        } else if (page == 2) {
                            // Page 2 under the media server id records the speaker title as the
                            // current server name before the server page is shown. Any other id,
                            // or any page above 2, closes the play drawer through SYNC.
                            if (Integer.valueOf(mJbaSpeaker.getBrowseId()) == JBASpeakerConstants.MEDIA_SERVER_CBID) {
                                mCurrentServerName = mJbaSpeaker.getTitle();
                                m.what = TreVoloConstants.MAINPAGE_HANDLER_BROWSESERVER;
                                mHandler.sendMessage(m);
                            } else {
                                m.what = TreVoloConstants.MAINPAGE_HANDLER_SYNC; //close the bottom drawer and go to browse page
                                mHandler.sendMessage(m);
                            }
                        } else {
                            m.what = TreVoloConstants.MAINPAGE_HANDLER_SYNC; //close the bottom drawer and go to browse page
                            mHandler.sendMessage(m);
                        }
                    }
                }
            } else if (TextUtils.equals(mJbaSpeaker.getScreenId(), JBASpeakerConstants.PLAYERSCREEN_ID)) {
                // Reaching the player screen ends the wait for play, so later browse changes are
                // routed again.
                MainSingleton.getInstance(this).setWaitForPlay(false);
                m.what = TreVoloConstants.MAINPAGE_HANDLER_PLAYSCREEN;
                mHandler.sendMessage(m);
            } else if (TextUtils.equals(mJbaSpeaker.getDataChangeType(), JBASpeakerConstants.DATACHANGED_PLAY)) {
                m.what = TreVoloConstants.MAINPAGE_HANDLER_UPDATETRACK;
                mHandler.sendMessage(m);
            } else if (TextUtils.equals(mJbaSpeaker.getDataChangeType(), JBASpeakerConstants.DATACHANGED_STATUS)) {
                m.what = TreVoloConstants.MAINPAGE_HANDLER_UPDATESTATUS;
                mHandler.sendMessage(m);
            }
        }
    }

    /**
     * The handle was opened by the user, so the current speaker is asked for its status, which
     * fills the player screen.
     */
    @Override
    public void triggerOpen() {
        if (mJbaSpeaker != null) {
            mJbaSpeaker.sendSpeakerStatusCommand();
        }
    }

    /**
     * Closing the player asks the speaker to leave its play screen. After a preset started from
     * MyChannel, a home screen command is sent and the recorded page is reset. Otherwise a back
     * command is sent with a 3 s fallback timer.
     */
    @Override
    public void triggerClose() {
        if (mJbaSpeaker != null) {
            MainSingleton.getInstance().setNeedUpdatePreset(false);
            if (mLastPage == TreVoloConstants.MAINPAGE_MYCHANNEL) { //back to main page, update data.
                mLastPage = -1;
                mJbaSpeaker.sendHomeScreenCommand(false);
            } else {
                mCmdBackCloseFlag = true;
                setTimeoutMethodForClosePlayback();
                mJbaSpeaker.sendBackCommand();
            }
        }
    }

    /**
     * Built on the activity's main looper, so every case runs on the UI thread and may call
     * showFragment directly. Each case maps one MAINPAGE_HANDLER value from notifyDataSetChanged
     * to a page or a panel refresh.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TreVoloConstants.MAINPAGE_HANDLER_HOMESCREEN: { //force to my channel page
                    // Clearing the flag first keeps the 5 s timer from showing MyChannel a second
                    // time after the home screen has arrived.
                    mCmdTimerFlag = false;
                    showFragment(TreVoloConstants.MAINPAGE_MYCHANNEL);
                    updateUSBDevice();
                }
                break;
                case TreVoloConstants.MAINPAGE_HANDLER_UPDATETRACK: { //play changed
                    // A play change redraws the existing player fragment, or opens the play screen
                    // if there is none, then updates the compact panel.
                    if (mMediaPlayerFragment != null) {
                        mMediaPlayerFragment.updateUI();
                    } else {
                        showFragment(TreVoloConstants.MAINPAGE_PLAYSCREEN);
                    }
                    updateTrackInfo();
                }
                break;
                case TreVoloConstants.MAINPAGE_HANDLER_UPDATESTATUS: { //status changed
                    updateBrowseViewUI();
                    updateTrackInfo();
                }
                break;
                case TreVoloConstants.MAINPAGE_HANDLER_BROWSERADIO: {
                    showFragment(TreVoloConstants.MAINPAGE_RADIO_BROWSE);
                }
                break;
                case TreVoloConstants.MAINPAGE_HANDLER_BROWSEFAVORITES: {
                    showFragment(TreVoloConstants.MAINPAGE_RADIO_FAVORITES);
                }
                break;
                case TreVoloConstants.MAINPAGE_HANDLER_BROWSESERVERLIST: {
                    showFragment(TreVoloConstants.MAINPAGE_MEDIASERVER_TOTAL_LIST);
                }
                break;
                case TreVoloConstants.MAINPAGE_HANDLER_BROWSESERVER: {
                    showFragment(TreVoloConstants.MAINPAGE_MEDIASERVER);
                }
                break;
                case TreVoloConstants.MAINPAGE_HANDLER_BROWSEUSB: {
                    showFragment(TreVoloConstants.MAINPAGE_USB);
                }
                break;
                case TreVoloConstants.MAINPAGE_HANDLER_PLAYSCREEN: {
                    showFragment(TreVoloConstants.MAINPAGE_PLAYSCREEN);
                }
                break;
                case TreVoloConstants.MAINPAGE_HANDLER_SYNC: {
                    // The flag is cleared before animateClose so the close listener does not
                    // reopen the drawer.
                    if (mPlayerSlidingDrawer.isOpened() || mPlayScreenOpen) {
                        mPlayScreenOpen = false;
                        mPlayerSlidingDrawer.animateClose();
                    }
                }
                break;
            }
        }
    };

    /**
     * Sends the search text to the speaker over HTTP off the UI thread. If the speaker was
     * cleared, it is looked up again from the saved zone or uuid. A null response or a non-200
     * status shows the failure dialog. A null response without a failed request (the speaker is
     * not found) also returns to the speaker list.
     */
    private class PostSearchValueTask extends AsyncTask<String, Void, HttpResponse> {
        @Override
        protected HttpResponse doInBackground(String... params) {
            if (mJbaSpeaker == null) {
                if (mCurrentIsZone) {
                    JBAZone mJbaZone = JBAZoneController.getInstance().getZone(mCurrentZoneSsid);
                    mJbaSpeaker = mJbaZone.getMasterSpeaker();
                } else {
                    if (mCurrentUuid != null) {
                        mJbaSpeaker = JBASpeakerController.getInstance().getSpeaker(mCurrentUuid);
                    } else {

                    }
                }

                if (mJbaSpeaker == null) {
                    return null;
                }
            }

            // A new client is created for each search. The URL joins the HTTP prefix, the
            // speaker's IP address and the search path constant.
            HttpClient httpclient = new DefaultHttpClient();
            String url = JBAConstants.HTTP + mJbaSpeaker.getIpAddress() + JBAConstants.SET_SEARCH_INFO;
            HttpPost httppost = new HttpPost(url);
            HttpResponse response = null;
            // A failed request shows its dialog on the UI thread.
            Runnable showFailure = new Runnable() {
                @Override
                public void run() {
                    TreVoloUtility.showAlertDialog(TreVoloMainActivity.this, getString(R.string.get_search_failed), getString(R.string.dialog_title_alert),
                            getString(android.R.string.ok), null,
                            TreVoloUtility.getDialogBtnClickListener(null), "tag_fail", false);
                }
            };
            // The search text from onClick and the internet radio id are sent URL-encoded as
            // UTF-8. Any exception leaves response null after the failure dialog is queued.
            try {
                List<NameValuePair> searchParameters = new ArrayList<NameValuePair>(2);
                searchParameters.add(new BasicNameValuePair("searchstring", params[0]));
                searchParameters.add(new BasicNameValuePair("category ", Integer.toString(JBASpeakerConstants.INTERNET_RADIO_ID)));
                httppost.setEntity(new UrlEncodedFormEntity(searchParameters, "UTF-8"));
                response = httpclient.execute(httppost);
            } catch (ClientProtocolException e) {
                runOnUiThread(showFailure);
                LogUtils.e(TAG, e.toString());
            } catch (IOException e) {
                runOnUiThread(showFailure);
                LogUtils.e(TAG, e.toString());
            } catch (Exception e) {
                runOnUiThread(showFailure);
                LogUtils.e(TAG, e.toString());
            }
            return response;
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.onPostExecute(result);
            // Every null result, whether the speaker lookup failed or the request threw, takes the
            // else branch, whose OK button also returns to the speakers list. A thrown request
            // therefore shows two dialogs, both tagged tag_fail.
            if (result != null) {
                if (result.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // A 200 reply resets the speaker's temp count, sends update command 0, and
                    // leaves the search screen.
                    mJbaSpeaker.setTempCount(0);
                    mJbaSpeaker.sendUpdateCommand(0);
                    showBrowseScreen();
                } else {
                    TreVoloUtility.showAlertDialog(TreVoloMainActivity.this, getString(R.string.get_search_failed), getString(R.string.dialog_title_alert),
                            getString(android.R.string.ok), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, "tag_fail", false);
                }
            } else {
                //show ERROR POP UP MESSAGE
                TreVoloUtility.showAlertDialog(TreVoloMainActivity.this, getString(R.string.get_search_failed), getString(R.string.dialog_title_alert),
                        getString(android.R.string.ok), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showFragment(TreVoloConstants.MAINPAGE_SPEAKER); //to show speaker page.
                            }
                        }, "tag_fail", false);
            }
        }
    }

    /**
     * Posts the chosen server name, or an empty one for the full server list, to the speaker. It
     * reads mJbaSpeaker without a null check, so a speaker must be set. A 200 reply sends the
     * media server browse command, and the speaker's answer comes back through
     * notifyDataSetChanged.
     */
    private class PostServerValueTask extends AsyncTask<String, Void, HttpResponse> {
        @Override
        protected HttpResponse doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            // The URL joins the HTTP prefix, the speaker's IP address and the server name path
            // constant, and the one form field is ServerName.
            String url = JBAConstants.HTTP + mJbaSpeaker.getIpAddress() + JBAConstants.SET_SERVER_NAME;
            HttpPost httppost = new HttpPost(url);
            HttpResponse response = null;
            try {
                List<NameValuePair> serverParameters = new ArrayList<NameValuePair>(1);
                serverParameters.add(new BasicNameValuePair("ServerName", params[0]));
                httppost.setEntity(new UrlEncodedFormEntity(serverParameters, "UTF-8"));
                response = httpclient.execute(httppost);
            } catch (ClientProtocolException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TreVoloUtility.showAlertDialog(TreVoloMainActivity.this, getString(R.string.set_server_failed), getString(R.string.dialog_title_alert),
                                getString(android.R.string.ok), null,
                                TreVoloUtility.getDialogBtnClickListener(null), "tag_fail", false);
                    }
                });
                e.printStackTrace();
            } catch (IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TreVoloUtility.showAlertDialog(TreVoloMainActivity.this, getString(R.string.set_server_failed), getString(R.string.dialog_title_alert),
                                getString(android.R.string.ok), null,
                                TreVoloUtility.getDialogBtnClickListener(null), "tag_fail", false);
                    }
                });
                e.printStackTrace();
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TreVoloUtility.showAlertDialog(TreVoloMainActivity.this, getString(R.string.set_server_failed), getString(R.string.dialog_title_alert),
                                getString(android.R.string.ok), null,
                                TreVoloUtility.getDialogBtnClickListener(null), "tag_fail", false);
                    }
                });
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            super.onPostExecute(result);
            // Any failure, thrown or non-200, ends in the no-media-server dialog, and a thrown
            // request also shows the failure dialog queued in doInBackground.
            if (result != null) {
                if (result.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    sendBrowseServerCommand();
                } else {
                    //media server not found. popup messagebox
                    TreVoloUtility.showAlertDialog(TreVoloMainActivity.this, getString(R.string.no_mediaserver_content), getString(R.string.no_mediaserver_title),
                            getString(android.R.string.ok), null,
                            TreVoloUtility.getDialogBtnClickListener(null), "tag_fail", false);
                }
            } else {
                //media server not found. popup messagebox
                TreVoloUtility.showAlertDialog(TreVoloMainActivity.this, getString(R.string.no_mediaserver_content), getString(R.string.no_mediaserver_title),
                        getString(android.R.string.ok), null,
                        TreVoloUtility.getDialogBtnClickListener(null), "tag_fail", false);
            }
        }
    }

    /**
     * Handles the buttons of the no-Wi-Fi dialog from onWifiStateChanged.
     */
    class LaunchWifiSettingsCallback implements DialogCallback {
        @Override
        public void positiveCallback() {
            // Wi-Fi settings open only if Wi-Fi is still disabled when the user taps OK; otherwise
            // the dialog just closes.
            if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }

        }

        @Override
        public void negativeCallback() {
            // Exit closes this activity and every activity below it in the task.
            finishAffinity();
        }
    }

    /**
     * Runs 5000 ms after a speaker is chosen. The timer thread hands the check to the UI thread,
     * and MyChannel is shown only if mCmdTimerFlag is still set. Example: a HOMESCREEN message
     * after 2 s clears the flag, so the timer does nothing at 5 s.
     */
    private void setTimeoutMethod() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The flag is cleared before acting, so a timer can show MyChannel at most
                        // once per arming. The loading dialog is hidden first because no answer
                        // arrived.
                        if (mCmdTimerFlag) {
                            mCmdTimerFlag = false;
                            TreVoloUtility.showProgressDialog(false, TreVoloMainActivity.this, null, "tag_loading", false);
                            showFragment(TreVoloConstants.MAINPAGE_MYCHANNEL); //show main page to let it make request again.
                        }
                    }
                });
            }
        }, 5000);
    }

    /**
     * Runs 3000 ms after triggerClose sends a back command. If the drawer has not closed by then,
     * mCmdBackCloseFlag is still set, and the speaker gets a home screen command with
     * mPlayScreenOpen cleared.
     */
    private void setTimeoutMethodForClosePlayback() {
        if (mTimerClosePlay != null) {
            mTimerClosePlay.cancel();
            mTimerClosePlay.purge();
        }

        mTimerClosePlay = new Timer();
        mTimerClosePlay.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The close listener clears mCmdBackCloseFlag, so this fallback acts only
                        // when the drawer never reported closing within the 3 s.
                        if (mCmdBackCloseFlag) {
                            mPlayScreenOpen = false;
                            mCmdBackCloseFlag = false;
                            if (mJbaSpeaker != null) {
                                mJbaSpeaker.sendHomeScreenCommand(false);
                            }
                        }
                    }
                });
            }
        }, 3000);
    }

}
