/*
 * Downloads on a background thread and installs on the main thread. doInBackground copies the body
 * of the update URL into a fixed file under external storage and returns that file, or null if
 * anything fails. onPostExecute receives that value and opens the package installer only for a
 * non-null file. The listener is told in both cases.
 */
package com.brarovex.trevolo.ota;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.brarovex.trevolo.constans.TreVoloConstants;
import com.brarovex.trevolo.intr.UpdateApkInterface;
import com.brarovex.trevolo.utility.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the app into the download folder, starts the package installer on it and then tells
 * the caller, on the main thread, that the update is done.
 */
public class UpdateApkTask extends AsyncTask<Void, Void, File> {
    private final static String TAG = UpdateApkTask.class.getSimpleName();

    private Context mContext;
    private UpdateApkInterface mUpdateApkIntr;

    public UpdateApkTask(Context context, UpdateApkInterface updateApkIntr) {
        this.mContext = context;
        this.mUpdateApkIntr = updateApkIntr;
    }

    protected File doInBackground(Void... params) {
        // The three parts are joined as they are, with nothing inserted between them, so the
        // folder constant has to carry its own separators.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + TreVoloConstants.UPDATE_TEMPAPKFOLDER + TreVoloConstants.UPDATE_TEMPAPKFILE);
        HttpURLConnection connection = null;
        try {
            // Creates the folder on first use. An existing file at the path is overwritten by the
            // FileOutputStream below.
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(TreVoloConstants.UPDATE_APKURL).openConnection();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream. Only the n bytes read each time are written, so a
            // short last chunk is copied exactly.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return file;
        } catch (Exception e) {
            // Any failure, network or file, ends in null, which onPostExecute takes as nothing to
            // install.
            LogUtils.e(TAG, "download failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    protected void onPostExecute(File file) {
        if (file != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            // NEW_TASK is needed when mContext is not an Activity, since starting an activity from
            // another context requires it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        // Called after success and failure alike, so the caller can leave its waiting state either
        // way.
        mUpdateApkIntr.onApkUpdated();
    }
}
