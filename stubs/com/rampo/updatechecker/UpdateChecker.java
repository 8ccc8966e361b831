// Stands in for UpdateChecker (com.rampo.updatechecker): there is no app store here, so a check never finds an update.
package com.rampo.updatechecker;

import android.app.Activity;
import android.util.Log;

import com.rampo.updatechecker.notice.Notice;

public class UpdateChecker {
    private static Activity activity;
    private static int successfulChecksRequired = 5;
    private static Notice notice = Notice.DIALOG;
    private static int noticeIcon;

    public UpdateChecker(Activity activity) {
        UpdateChecker.activity = activity;
    }

    public static void setSuccessfulChecksRequired(int checksRequired) {
        successfulChecksRequired = checksRequired;
    }

    public static void setNotice(Notice notice) {
        UpdateChecker.notice = notice;
    }

    public static void setNoticeIcon(int iconResId) {
        noticeIcon = iconResId;
    }

    /**
     * Writes one log line instead of querying the store; the chosen notice and icon never appear.
     */
    public static void start() {
        if (activity == null) return;
        Log.i("UpdateChecker", activity.getPackageName() + ": no update found (notice " + notice + ", icon " + noticeIcon
                + ", checks required " + successfulChecksRequired + ")");
    }
}
