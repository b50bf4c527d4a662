package me.telnoro.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TelnoroActivityTest {
    static ActivityController<TelnoroActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("me.telnoro.telnoro");
        return Robolectric.buildActivity(TelnoroActivity.class, launcher).setup();
    }

    @Test
    public void startsFromTheLauncherAndFollowsItsLifecycle() {
        ActivityController<TelnoroActivity> controller = launch();
        TelnoroActivity activity = controller.get();
        assertSame(activity, QtNative.activity());
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent("android.net.conn.CONNECTIVITY_CHANGE")).size());

        controller.pause().stop().destroy();
        assertEquals(Lifecycle.State.DESTROYED, activity.getLifecycle().getCurrentState());
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent("android.net.conn.CONNECTIVITY_CHANGE")).size());
    }
}
