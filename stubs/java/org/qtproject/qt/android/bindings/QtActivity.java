// Stand-in for Qt's org.qtproject.qt.android.bindings.QtActivity, part of the Qt host framework
// that no registry serves: a plain Activity that is QtNative.activity() while it lives.
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt.android.QtNative;

public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (QtNative.activity() == this) {
            QtNative.setActivity(null);
        }
        super.onDestroy();
    }
}
