// Stand-in for the support library's ContextCompat (support-v4 r7, the served version, has none).
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Process;

public class ContextCompat {

    public static Drawable getDrawable(Context context, int id) {
        // This needs API 21. The library falls back to older calls on earlier versions.
        return context.getResources().getDrawable(id, context.getTheme());
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
