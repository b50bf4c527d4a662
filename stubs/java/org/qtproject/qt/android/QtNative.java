// Stand-in for Qt's org.qtproject.qt.android.QtNative, part of the Qt host framework that no
// registry serves: it only holds the current Qt activity, which QtActivity sets.
package org.qtproject.qt.android;

import android.app.Activity;
import android.content.Context;

public class QtNative {
    private static Activity activity_ = null;

    public static Activity activity() {
        return activity_;
    }

    public static Context getContext() {
        return activity_;
    }

    public static void setActivity(Activity activity) {
        activity_ = activity;
    }
}
