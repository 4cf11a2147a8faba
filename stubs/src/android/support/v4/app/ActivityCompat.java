// Stand-in for the support library's ActivityCompat, in place of support-v4 r7's class of that
// name, which lacks the permission calls.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /** The platform answers through the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the support library, there is no API level check, so this needs API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
