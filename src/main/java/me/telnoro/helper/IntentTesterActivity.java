package me.telnoro.helper;

import android.content.Intent;

import org.qtproject.qt.android.QtNative;
import org.qtproject.qt.android.bindings.QtActivity;

public class IntentTesterActivity extends QtActivity {
    Intent newIntent_ = null;
    /**
     * Guards newIntent_ between onNewIntent on the UI thread and callers of getLatestIntent on
     * other threads.
     */
    Object intentMutex_ = new Object();

    /**
     * Remembers the most recent intent delivered to this activity. */
    @Override
    protected void onNewIntent(Intent intent) {
        synchronized(intentMutex_) {
            newIntent_ = intent;
        }
        super.onNewIntent(intent);
    }

    /* Non-static version of latestIntent(); falls back to the
       intent that started the activity.
     */
    Intent getLatestIntent() {
        synchronized(intentMutex_) {
            if (newIntent_ != null) {
                return newIntent_;
            }
            return getIntent();
        }
    }

    /** Returns the latest intent of the current Qt activity. */
    public static Intent latestIntent() {
        // Throws ClassCastException unless the current Qt activity is an IntentTesterActivity.
        return ( (IntentTesterActivity) QtNative.activity() ).getLatestIntent();
    }
}
