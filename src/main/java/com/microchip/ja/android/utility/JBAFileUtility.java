package com.microchip.ja.android.utility;

import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class JBAFileUtility {

    public final static String TAG = JBAFileUtility.class.getSimpleName();

    /**
     * This method will check the existence of file in particular directory.
     *
     * @param path the filepath which has to be checked
     * @return true if file exist on specific directory else false.
     */
    public static synchronized boolean isFileExist(String path) {

        // A null or empty path counts as not existing, without touching the file system.
        boolean isFileExist = false;
        if (TextUtils.isEmpty(path)) {
            return isFileExist;
        }

        File imageFile = new File(path);
        if (imageFile.exists()) {
            isFileExist = true;
        }
        return isFileExist;
    }

    /**
     * This method will create a directory according to the given directory path.
     *
     * @param destinationDirName directory path which has to be created.
     * @return true if the directory already exists or has been created successfully
     */
    public static synchronized boolean createDirectory(String destinationDirName) {

        // A null or empty name returns false and creates nothing.
        boolean isFileCreated = false;
        if (TextUtils.isEmpty(destinationDirName)) {
            return isFileCreated;
        }

        File dir = new File(destinationDirName);
        if (dir.exists()) {
            isFileCreated = true;
        } else {
            // mkdirs also creates any missing parent directories; false means the directory could
            // not be made.
            isFileCreated = dir.mkdirs();
        }
        return isFileCreated;
    }

    /**
     * This method will delete the file or the directory with all its contents.
     *
     * @param pFilePath the file or directory path which has to be deleted
     * @return true if the path existed and its deletion has been attempted.
     */
    public static synchronized boolean deleteDirectory(String pFilePath) {

        // The result only says the path existed and deletion was tried; failures of the individual
        // delete calls are ignored.
        boolean isDeteted = false;
        if (!TextUtils.isEmpty(pFilePath)) {
            File file = new File(pFilePath);

            if (file != null && file.exists()) {
                if (file.isDirectory()) {

                    File[] files = file.listFiles();
                    // Contents that cannot be listed cannot be removed, so nothing is attempted.
                    if (files == null)
                        return false;
                    // Children are removed before the directory itself, because a directory that
                    // still holds entries cannot be deleted.
                    for (int i = files.length - 1; i >= 0; i--) {
                        if (files[i].isDirectory()) {
                            // Subdirectories are emptied by recursing on their absolute path.
                            deleteDirectory(files[i].getAbsolutePath());
                        } else {
                            files[i].delete();
                        }
                    }
                }
                JBALog.d("test", "Delete FilePath:" + file.getAbsolutePath());
                file.delete();
                isDeteted = true;
            }
        }
        return isDeteted;
    }

    /**
     * Method to check whether external media available and writable. This is only a precondition to.
     * check permissions to writes to the media. This tells us nothing about the permission to write
     * on the media.
     *
     * @return true if it is exist otherwise false
     */
    public static synchronized boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; a read-only mount reports a different state and
        // returns false.
        boolean isExternalStorageWritable = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isExternalStorageWritable = true;
        }
        return isExternalStorageWritable;
    }

    /**
     * This method will convert given input stream to a String.
     *
     * @param inputStream the InputStream object which has to be converted in String
     * @return converted inputstream in String format if successfully conversion occurs
     * otherwise the partially read or empty content.
     */
    public static synchronized String convertStreamToString(InputStream inputStream) {

        // Bytes are gathered whole and decoded once at the end, so a multi-byte character split
        // across two 1024-byte reads stays intact.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        try {
            while ((length = inputStream.read(buffer)) != -1) {
                // Writes the output from the specified byte array to this ByteArrayOutputStream
                baos.write(buffer, 0, length);
            }

        } catch (IOException e) {
            // On a read error the bytes read so far are still returned, so callers get partial or
            // empty text, not an exception.
            JBALog.d(TAG, "ConversionIOException:" + e);
            e.printStackTrace();
        }
        // toString decodes with the platform default charset; the stream is not closed here.
        return baos.toString();
    }
}
