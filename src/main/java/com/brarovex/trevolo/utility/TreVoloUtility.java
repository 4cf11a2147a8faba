/*
 * Static helpers for a speaker-control Android app that keep first-run flags and last-speaker
 * details in the private "Preference" shared preferences file, show tag-guarded alert and progress
 * dialogs, and build the preset, factory-reset and firmware dialogs. They also query Wi-Fi and
 * connectivity, blur and composite bitmaps, send analytics events and work out the current track's
 * source. The only shared state is two static fields: the list of shown alert tags and the single
 * progress dialog. showAlertDialog adds a tag and its dismiss listener removes it. The listener
 * from getDialogBtnClickListener dismisses before it calls back, so using the two together frees
 * the tag on every button press.
 */
package com.brarovex.trevolo.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.intr.DialogCallback;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.microchip.ja.android.JBApp;
import com.microchip.ja.android.constants.JBAConstants;
import com.microchip.ja.android.constants.JBASpeakerConstants;
import com.microchip.ja.android.models.JBAPresetStatus;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.models.JBATrack;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static and the class keeps no instance state; the two static dialog fields are
 * not synchronized, so these dialog helpers are meant for the main thread, where Android dialogs
 * must be shown anyway.
 */
public class TreVoloUtility {
    private static final String TAG = TreVoloUtility.class.getSimpleName();
    public static final boolean DEBUG = true;
    /**
     * Tags of the alert dialogs now on screen; showAlertDialog adds a tag only after checking it
     * is absent, so each tag appears at most once.
     */
    private static ArrayList<String> tagList = new ArrayList<>();

    /**
     * The one progress dialog; it is replaced only when none is showing and is set to null when
     * hidden with a matching tag.
     */
    private static TreVoloProgressDialog mProgressDialog;

    /**
     * Mode 0 is MODE_PRIVATE, and the flag defaults to true, so a fresh install reports a first
     * launch until setFirstLaunch(ctx, false) is called.
     */
    public static boolean isFirstLaunch(Context ctx) {
        final SharedPreferences pref = ctx.getSharedPreferences("Preference", 0);
        return pref.getBoolean("pref_first_launch", true);
    }

    public static void setFirstLaunch(Context ctx, boolean isFirstLaunch) {
        final SharedPreferences pref = ctx.getSharedPreferences("Preference", 0);
        // commit() writes to disk synchronously and blocks the caller until done, so the flag is
        // persisted on return.
        pref.edit().putBoolean("pref_first_launch", isFirstLaunch).commit();
    }

    public static boolean isFirstOpenNVDrawer(Context ctx) {
        final SharedPreferences pref = ctx.getSharedPreferences("Preference", 0);
        return pref.getBoolean("pref_first_open_nvdrawer", true);
    }

    public static void setFirstOpenNVDrawer(Context ctx, boolean isFirstOpen) {
        final SharedPreferences pref = ctx.getSharedPreferences("Preference", 0);
        pref.edit().putBoolean("pref_first_open_nvdrawer", isFirstOpen).commit();
    }

    /**
     * Before any name is saved, the default JBAConstants.UNCONFIGURED_SPEAKER_WIFI_PREFIX is
     * returned instead of null.
     */
    public static String getLastConnectedSpeakerName(Context ctx) {
        final SharedPreferences pref = ctx.getSharedPreferences("Preference", 0);
        return pref.getString(
                "pref_last_speaker_name",
                JBAConstants.UNCONFIGURED_SPEAKER_WIFI_PREFIX);
    }

    public static void setLastConnectedSpeakerName(Context ctx, String speakername) {
        // A null context is ignored here, while the other setters dereference it directly.
        if (ctx != null){
            final SharedPreferences pref = ctx.getSharedPreferences("Preference", 0);
            pref.edit().putString("pref_last_speaker_name", speakername).commit();
        }
    }

    /**
     * Returns null until a uuid has been stored, so callers must handle a missing value.
     */
    public static String getLastConnectedSpeakerUuid(Context ctx) {
        final SharedPreferences pref = ctx.getSharedPreferences("Preference", 0);
        return pref.getString("pref_last_speaker_uuid", null);
    }

    public static void setLastConnectedSpeakerUuid(Context ctx, String speakeruuid) {
        final SharedPreferences pref = ctx.getSharedPreferences("Preference", 0);
        pref.edit().putString("pref_last_speaker_uuid", speakeruuid).commit();
    }

    /**
     * Stores the SSID exactly as given under the same key that getPreferConnectedSpeakerSsid
     * reads, so any quoting is kept as passed.
     */
    public static void setPrrferConnectedSpeakerSsid(Context ctx, String ssid) {
        final SharedPreferences pref = ctx.getSharedPreferences("Preference", 0);
        pref.edit().putString("pref_speaker_ssid", ssid).commit();
    }

    public static String getPreferConnectedSpeakerSsid(Context ctx) {
        final SharedPreferences pref = ctx.getSharedPreferences("Preference", 0);
        return pref.getString("pref_speaker_ssid", null);
    }

    /**
     * The returned listener reacts only to the positive and negative buttons; a neutral or other
     * button value does nothing. A null callback is allowed, and the dialog is then only
     * dismissed.
     */
    public static DialogInterface.OnClickListener getDialogBtnClickListener(final DialogCallback callback) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Dismissing first closes the dialog before the callback runs, and triggers the
                // dismiss listener that showAlertDialog uses to release the tag.
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    dismissDialog(dialog);
                    if (callback != null) {
                        callback.positiveCallback();
                    }
                } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                    dismissDialog(dialog);
                    if (callback != null) {
                        callback.negativeCallback();
                    }
                }
            }
        };
        return listener;
    }

    /**
     * The same listener serves both buttons and tells them apart by the button value it receives;
     * the title is set only when non-empty, and cancelable also governs the back key and outside
     * touches.
     */
    public static void showAlertDialog(Context ctx,
                                       String message,
                                       String title,
                                       String posString,
                                       String negString,
                                       DialogInterface.OnClickListener listener,
                                       String tag,
                                       boolean cancelable){

        //if the activity is finishing, do nothing
        if(ctx instanceof Activity && ((Activity)ctx).isFinishing())
            return;

        // A dialog whose tag is already in tagList is not shown again, so repeated requests with
        // one tag give at most one dialog until that dialog is dismissed, which removes its tag. A
        // null tag is matched by another null tag.
        for(String existTag : tagList){

            if(TextUtils.equals(tag, existTag))
                return;
        }
        // The tag is recorded before show() so a second call with the same tag, made while this
        // one is on screen, is rejected by the loop above.
        tagList.add(tag);
        TreVoloAlertDialogBuilder dialog = new TreVoloAlertDialogBuilder(ctx);
        if(!TextUtils.isEmpty(title))
            dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(posString, listener);
        dialog.setNegativeButton(negString, listener);
        dialog.setTag(tag);
        dialog.setCancelable(cancelable);
        // A final copy, so the anonymous dismiss listener can capture the tag.
        final String dialogTag = tag;
        // show() returns the created dialog; the listener fires on any dismissal, including cancel
        // and back, since cancel ends in dismiss. Because tags are never duplicated,
        // remove(Object) drops exactly this entry.
        dialog.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                tagList.remove(dialogTag);
            }
        });
    }

    /**
     * With isShow true, a new dialog is made only when none exists or the old one is no longer
     * showing; a request while one is visible is ignored even if its tag or message differs. With
     * isShow false, only a matching tag hides it.
     */
    public static void showProgressDialog(boolean isShow, Context ctx, String message, String tag, boolean cancelable) {

        //if the activity is finishing, do nothing
        if(ctx instanceof Activity && ((Activity)ctx).isFinishing())
            return;

        if(isShow){
            if (mProgressDialog == null || (mProgressDialog != null && !mProgressDialog.isShowing())) {
                try {
                    mProgressDialog = new TreVoloProgressDialog(ctx, R.style.TransparentDialog);
                    // The dialog is shown first and the content is set afterwards: an empty or
                    // null message swaps in the progressdialog layout, otherwise the message text
                    // is set. Any exception is logged and swallowed.
                    mProgressDialog.show();
                    if (message == null || message.equals("")) {
                        mProgressDialog.setContentView(R.layout.progressdialog);
                    } else {
                        mProgressDialog.setMessage(message);
                    }
                    mProgressDialog.setTag(tag);
                    mProgressDialog.setCancelable(cancelable);

                }
                catch (Exception e) {
                    LogUtils.e(TAG, e.toString());
                }
            }
        }
        else{
            try {
                // TextUtils.equals matches null with null, so a dialog shown with a null tag is
                // hidden by a null tag, and a caller with another tag cannot hide it.
                if (mProgressDialog != null && TextUtils.equals(tag, mProgressDialog.getTag())) {
                    // cancel() runs any cancel handling and ends in a dismiss, so the following
                    // dismiss() has nothing left to do; clearing the field lets the next show
                    // build a fresh dialog.
                    mProgressDialog.cancel();
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, e.toString());
            }
        }
    }

    /**
     * Dismisses the dialog; its tag is released when the dialog is dismissed, however that
     * happens.
     */
    public static void dismissDialog(DialogInterface dialog){
       // A null dialog is ignored.
       if(dialog != null){
            dialog.dismiss();
        }
    }

    /**
     * Builds a six-row list whose default channel labels are replaced by any stored preset titles.
     * Tapping row position p sends preset number p + 1 (1 to 6), then closes the dialog. The
     * dialog's only button is labelled cancel and just dismisses.
     */
    public static void showPresetDialog(Context ctx, boolean cancelable, final JBASpeaker speaker, final int index, final int source_type, final int type_id, final String title){
        View addPresetView = LayoutInflater.from(ctx).inflate(R.layout.fragment_addpreset, null);
        ListView presetList = (ListView)addPresetView.findViewById(R.id.list_addpreset);
        SparseArray<JBAPresetStatus> presets = speaker.getPresetStatus();
        String [] names = new String[]{ctx.getString(R.string.channel_1), ctx.getString(R.string.channel_2), ctx.getString(R.string.channel_3), ctx.getString(R.string.channel_4), ctx.getString(R.string.channel_5), ctx.getString(R.string.channel_6)};

        // SparseArray.get(i) looks up key i, not the i-th entry, so this treats keys 0 to size() -
        // 1 as slot numbers; keys at or above size() are not read.
        for(int i = 0; i < presets.size(); i++) {
            if(presets.get(i) != null && !TextUtils.isEmpty(presets.get(i).getTitle())) {
                String s = presets.get(i).getTitle();
                // Long titles are cut to 20 characters plus "...", for example a 25-character
                // title shows its first 20 characters and then the ellipsis.
                if(s.length() > 20)
                    s = s.substring(0, 20).concat("...");
                names[i] =  s;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, names);
        presetList.setAdapter(adapter);
        // The dialog is built and shown before the click listener is set, and is held in a final
        // local so that listener can dismiss it after sending.
        final AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.addpreset_title)
                .setView(addPresetView)
                .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialoginterface, int i) {
                        dialoginterface.dismiss();
                    }
                }).show();

        presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // -1 is the value the four-argument overload passes: only the preset number and
                // source type are sent. Otherwise the folder index is set on the speaker before
                // the fuller command that also carries type_id and title.
                if(index == -1){
                    speaker.sendPresetSetCommand(position + 1, source_type);
                }else{
                    speaker.setPresetFolderIndex(index);
                    speaker.sendPresetSetCommand(position + 1, source_type, type_id, title);
                    LogUtils.d(TAG, "index : ", index, " preset : ", String.valueOf(position + 1), " sourceType : ", source_type, "type_id : ", type_id, " title : ", title);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Passes index -1, so the type id 2 and the null title given here are never sent.
     */
    public static void showPresetDialog(Context ctx, boolean cancelable, final JBASpeaker speaker, final int source_type){
        showPresetDialog(ctx, cancelable, speaker, -1, source_type, 2, null);
    }

    /**
     * The cast requires the layout's ImageView to hold an AnimationDrawable; the animation is
     * started before the dialog is shown.
     */
    public static void showFactoryResetDialog(Context ctx){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View convertView = LayoutInflater.from(ctx).inflate(R.layout.factory_reset_dialog,null);
        ImageView view = (ImageView) convertView.findViewById(R.id.factory_animation);
        AnimationDrawable ad = (AnimationDrawable)view.getDrawable();
        ad.start();
        builder.setView(convertView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The fixed width and height from resources are applied after show(), once the dialog
        // window exists, replacing its default size.
        dialog.getWindow().setLayout(ctx.getResources().getDimensionPixelSize(R.dimen.factory_reset_dialog_width),ctx.getResources().getDimensionPixelSize(R.dimen.factory_reset_dialog_height));
    }

    /**
     * Same flow as showFactoryResetDialog, differing only in the layout, animation view and size
     * resources.
     */
    public static void showFirmwareUpdateDialog(Context ctx){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View convertView = LayoutInflater.from(ctx).inflate(R.layout.firmware_update_dialog,null);
        ImageView view = (ImageView) convertView.findViewById(R.id.firmware_animation);
        AnimationDrawable ad = (AnimationDrawable)view.getDrawable();
        ad.start();
        builder.setView(convertView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(ctx.getResources().getDimensionPixelSize(R.dimen.firmware_update_dialog_width),ctx.getResources().getDimensionPixelSize(R.dimen.firmware_update_dialog_height));
    }

    public static void launchApp(Context context, String packageName) {

        // getLaunchIntentForPackage returns null for a package with no launcher activity, which
        // is then not started.
        Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (LaunchIntent != null)
            context.startActivity(LaunchIntent);
    }

    /**
     * The market scheme is handled by an installed store app; when no activity can handle it, the
     * web page is opened instead.
     */
    public static void launchPlaystore(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + packageName)));
        }
        catch (ActivityNotFoundException anfe) {
            // If no browser handles this either, ActivityNotFoundException propagates to the
            // caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Only whether the package lookup succeeds matters; the activity details requested by
     * GET_ACTIVITIES are discarded.
     */
    public static boolean isAppInstalled(Context context, String uri) {
        PackageManager packageManager = context.getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {}
        return app_installed;
    }

    /**
     * From API 17 the platform reports SSIDs wrapped in double quotes when they decode as UTF-8;
     * one surrounding pair is stripped, so "\"Home\"" becomes "Home". Below API 17 the value is
     * returned unchanged.
     */
    public static String removeQuotationsInCurrentSSIDForJellyBean(String ssid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                return ssid.substring(1, ssid.length() - 1);
            }
        }
        return ssid;
    }

    /**
     * From API 16 the SSID is wrapped in double quotes, the form WifiConfiguration.SSID stores, so
     * Home becomes "\"Home\"" and can be compared with configured networks in enableNetwork.
     */
    public static String addQuotationsInCurrentSSIDForJellyBean(String ssid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ssid = String.format("\"%s\"", ssid);
        }
        return ssid;
    }

    /**
     * Reads the int as four bytes, lowest first, the order WifiInfo.getIpAddress uses; 0x0101A8C0
     * gives 192.168.1.1. The last term needs no parentheses because >> binds tighter than &, and
     * each mask removes sign extension for bytes of 128 or more.
     */
    public static String intToIP(int i) {
        return (i & 0xFF ) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ( i >> 24 & 0xFF) ;
    }

    /**
     * Returns "" for a null context or a null SSID, otherwise the raw SSID, which may carry
     * quotes; strip them with removeQuotationsInCurrentSSIDForJellyBean before comparing.
     */
    public static String getCurentWifiSSID(Context context) {
        String ssid = "";
        if (context != null) {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            ssid = wifiManager.getConnectionInfo().getSSID();
            if (ssid == null)
                ssid = "";
        }
        return ssid;
    }

    /**
     * True as soon as any network of any type reports connected; false for a null context, a
     * missing service or no networks. The boxed result is never null.
     */
    public static Boolean isNetworkAvailable(Context context) {
        Boolean isConnected = false;
        if (context != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
                if (networkInfo != null) {
                    for (int index = 0; index < networkInfo.length; index++) {
                        if (networkInfo[index].isConnected()){
                            isConnected = true;
                            break;
                        }
                    }
                }
            }
        }
        return isConnected;
    }

    /**
     * The boxed result is never null; a null context gives false.
     */
    public static Boolean isWifiAvailable(Context context) {
        Boolean isConnected = false;
        if (context != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // getNetworkInfo returns null on devices without Wi-Fi. Availability here does
                // not mean connected.
                if (wifi != null && wifi.isAvailable())
                    isConnected = true;
            }
        }
        return isConnected;
    }

    /**
     * True when the running API level is at least min, for example min 23 on an API 23 device.
     */
    public static boolean checkAPI(int min) {
        int currentapiVersion = Build.VERSION.SDK_INT;
        return (currentapiVersion >= min) ? true : false;
    }

    /**
     * Blurs into a new ARGB_8888 bitmap of the same size. ScriptIntrinsicBlur accepts radii above
     * 0 and up to 25 and throws outside that range. U8_4 matches the four bytes per pixel of
     * ARGB_8888.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap createBlurredImage(Context context, Bitmap bitmap, float radius) {
        Bitmap blurredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Initialize a renderscript context
        RenderScript rs = RenderScript.create(context);
        // Allocate memory for renderscript
        Allocation allIn = Allocation.createFromBitmap(rs, bitmap);
        Allocation allOut = Allocation.createFromBitmap(rs, blurredBitmap);

        // Use the Renderscript Intrinsic Blur
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setInput(allIn);
        script.setRadius(radius);
        // forEach writes the blurred pixels into allOut, and copyTo then moves them into
        // blurredBitmap.
        script.forEach(allOut);
        // Copy the renderscript to blured bitmap
        allOut.copyTo(blurredBitmap);

        // Destroying the RenderScript context releases its resources; the returned bitmap already
        // holds the copied pixels.
        rs.destroy();
        return blurredBitmap;
    }

    /**
     * Builds a bitmap the size of the view: the bg resource is scaled to cover it and centred,
     * then the cover is multiplied over it and set as the view's background. The view must be laid
     * out, since a zero width or height makes createBitmap throw.
     */
    public static void setCombinedImage(Context context, View v, Bitmap coverbitmap){
        int vwidth = v.getWidth();
        int vheight = v.getHeight();
        int cwidth = coverbitmap.getWidth();
        int cheight = coverbitmap.getHeight();
        float scalex = (float) vwidth / (float) cwidth;
        float scaley = (float) vheight / (float) cheight;
        // Taking the larger factor makes the image cover the view and crops the excess: a 500x500
        // cover in a 1080x1920 view gives 2.16 and 3.84, so it is drawn at 1920x1920 with 420 px
        // cut from each side.
        float scale = Math.max(scalex, scaley);

        Bitmap.Config config = Bitmap.Config.ARGB_8888;

        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg);
        int bgwidth = bg.getWidth();
        int bgheight = bg.getHeight();
        float bgscalex = (float) vwidth / (float) bgwidth;
        float bgscaley = (float) vheight / (float) bgheight;
        float bgscale = Math.max(bgscalex, bgscaley);

        Bitmap bitmap = Bitmap.createBitmap(vwidth, vheight, config);

        Canvas c = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        //draw bg
        Matrix bgmatrix = new Matrix();
        // Matrix steps: move the bitmap's centre to the origin, scale about the origin, then move
        // to the view's centre, giving a centred crop.
        bgmatrix.setTranslate(-bgwidth / 2, -bgheight / 2);
        bgmatrix.postScale(bgscale, bgscale);
        bgmatrix.postTranslate(vwidth / 2, vheight / 2);
        c.drawBitmap(bg, bgmatrix, paint);

        //draw mix image
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        // The MULTIPLY transfer mode set on the paint combines each cover pixel with the
        // background already drawn, so light background areas let the cover show and dark ones
        // darken it.
        Matrix matrix = new Matrix();
        matrix.setTranslate(-cwidth / 2, -cheight / 2);
        matrix.postScale(scale, scale);
        matrix.postTranslate(vwidth / 2, vheight / 2);
        c.drawBitmap(coverbitmap, matrix, paint);

        v.setBackgroundDrawable(new BitmapDrawable(bitmap));
    }

    /**
     * Turns Wi-Fi on and, if that call succeeds, enables the configured network whose SSID matches
     * and disables every other one before reconnecting. ssid must match the stored form, usually
     * quoted as addQuotationsInCurrentSSIDForJellyBean produces.
     */
    public static int enableNetwork(String ssid, Context cxt) {
        int networkId = -1;
        WifiManager wm = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
        if (wm.setWifiEnabled(true)) {
            List<WifiConfiguration> networks = wm.getConfiguredNetworks();

            // If several configurations match, each is enabled in turn and the last one's id is
            // returned.
            for (WifiConfiguration wifiConfig : networks) {
                if (wifiConfig.SSID.equals(ssid)) {
                    wm.enableNetwork(wifiConfig.networkId, true);
                    networkId = wifiConfig.networkId;
                } else {
                    wm.disableNetwork(wifiConfig.networkId);
                }
            }
            wm.reconnect();
        }
        // -1 means no configured network matched or Wi-Fi could not be enabled.
        return networkId;
    }

    /**
     * Seconds since the epoch, truncated by integer division.
     */
    public static long getTimeStamp(){
        return System.currentTimeMillis() / 1000L;
    }

    public static void sendGAData(JBASpeaker speaker, String category){
        sendGAData(speaker, category, null);
    }

    /**
     * The event action is the speaker's uuid, or null without a speaker; the label may be null;
     * the value is the send time in seconds from getTimeStamp.
     */
    public static void sendGAData(JBASpeaker speaker, String category, String label){
        String action = null;
        if(speaker != null)
            action = speaker.getUuid();

        Tracker tracker = JBApp.getInstance().getDefaultTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(getTimeStamp())
                .build());
        LogUtils.d(TAG, "SendGA : ", category);
    }

    /**
     * Below API 23, and for a null context or permission array, this returns true without
     * checking. Otherwise it returns false at the first permission not granted, and an empty list
     * gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With an active network that is connected or connecting, the check is handed to
     * HttpGetUtil.checkInternet with the isRadio flag. Otherwise a "BUSEVENT_INTERNET_FAIL"
     * MessageEvent is posted on the default EventBus for subscribers to handle.
     */
    public static void checkInternetConnection(Context context, boolean isRadio){

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo NInfo = manager.getActiveNetworkInfo();
        if ((NInfo != null) && (NInfo.isConnectedOrConnecting()))
            HttpGetUtil.checkInternet(isRadio);
        else
            EventBus.getDefault().post(new MessageEvent("BUSEVENT_INTERNET_FAIL"));
    }

    /**
     * Case-insensitive suffix test on the listed extensions: "Cover.JPG" passes, while
     * "cover.jpeg" does not, because it ends in ".jpeg".
     */
    public static boolean isImageFile(String fileName) {
        return (fileName.toLowerCase().endsWith(".jpg")
                || fileName.toLowerCase().endsWith(".png")
                || fileName.toLowerCase().endsWith(".gif")
                || fileName.toLowerCase().endsWith(".bmp")
                || fileName.toLowerCase().endsWith(".tif")
                || fileName.toLowerCase().endsWith(".pict2"));
    }

    /**
     * getWifiApState is not part of the public WifiManager API, so it is looked up and invoked by
     * reflection.
     */
    public static int getWifiApState(Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        int tmp;
        try {
            // hidden API, looked up by reflection
            Method method = wifiManager.getClass().getMethod("getWifiApState");

            tmp = ((Integer) method.invoke(wifiManager));

            LogUtils.d(TAG, "wifi state: " + " " + tmp);
        } catch (Exception e) {
            LogUtils.e(TAG, "Cannot get WiFi AP state" + e);
            // -1 marks that the state could not be read, because the method was missing or the
            // call failed.
            tmp = -1;
        }

        return tmp;
    }

    /**
     * Returns the current track's source, filling in a negative source from two fallbacks. A
     * numeric browse id above 0 wins when the track has a name. Otherwise, while playing, an album
     * art URL containing the logo host in the check below gives INTERNET_RADIO_CBID.
     */
    public static int fixSource (JBASpeaker speaker){
        /**Fix CBid and source*/
        int cbid = -1;
        // An empty browse id leaves cbid at -1, which fails the cbid > 0 test; a non-numeric id
        // makes Integer.valueOf throw NumberFormatException.
        if (!speaker.getBrowseId().isEmpty()) {
            cbid = Integer.valueOf(speaker.getBrowseId());
        }
        JBATrack track = speaker.getCurrentTrack();
        int source = track.getSource();
        String albumurl = track.getAlbumArt();
        // Example: source -1, browse id "3" and a named track return 3. With browse id "" instead,
        // a playing track whose art URL holds the host in any letter case returns the radio id. A
        // source of 0 or more is returned as is.
        if (source < 0 && cbid > 0 && !TextUtils.isEmpty(track.getName())) {
            source = cbid;
        } else if (speaker.isPlaying() && (albumurl != null) && (source < 0) && albumurl.toLowerCase().contains("logo.vtuner.net")) {
            source = JBASpeakerConstants.INTERNET_RADIO_CBID;
        }

        return source;
    }
}
