// Stand-in for the support library's PermissionChecker (support-v4 r7, the served version, has none).
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public final class PermissionChecker {

    public static int checkSelfPermission(Context context, String permission) {
        // The library's app-op check is skipped, so PERMISSION_DENIED_APP_OP never comes back.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
