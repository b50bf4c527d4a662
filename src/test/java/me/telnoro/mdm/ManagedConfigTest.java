/*
 * Checks that ManagedConfig forwards managed restriction changes to the native side through
 * notifyNewConfig, tagging each call with the id given to createInstance. Creating the instance
 * notifies once. A restrictions-changed broadcast notifies again only while the activity is
 * resumed, and resuming after a pause notifies once more.
 */
package me.telnoro.mdm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import me.telnoro.NativeCalls;
import me.telnoro.helper.TelnoroActivity;
import me.telnoro.helper.TelnoroActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Config.class})
public class ManagedConfigTest {
    @Test
    public void notifiesWhileResumedAndRereads() {
        // The call record is static, so it is cleared first and the counts below start from zero.
        NativeCalls.calls.clear();
        ActivityController<TelnoroActivity> controller = TelnoroActivityTest.launch();
        TelnoroActivity activity = controller.get();
        ManagedConfig config = ManagedConfig.createInstance(5);
        assertEquals(1, NativeCalls.of("notifyNewConfig").size());
        assertEquals(5L, NativeCalls.last("notifyNewConfig")[0]);

        Intent changed = new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        activity.sendBroadcast(changed);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(2, NativeCalls.of("notifyNewConfig").size());

        // While paused the broadcast adds nothing and the count stays at 2; resume alone raises it
        // to 3.
        controller.pause();
        activity.sendBroadcast(changed);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(2, NativeCalls.of("notifyNewConfig").size());
        controller.resume();
        assertEquals(3, NativeCalls.of("notifyNewConfig").size());

        // reRead returns the current restrictions, so a value set on the shadow
        // RestrictionsManager after creation is seen.
        Bundle restrictions = new Bundle();
        restrictions.putString("server", "https://example.test");
        shadowOf((RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
        assertEquals("https://example.test", config.reRead().getString("server"));
    }
}
