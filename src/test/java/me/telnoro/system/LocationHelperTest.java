/*
 * Checks that LocationHelper reports the system location setting and forwards location mode
 * changes to the native side as onStateChanged with its id, here 9. This continues until destruct
 * is called; after that, broadcasts are ignored and the helper is no longer valid. powerOn opens
 * the system location settings screen.
 */
package me.telnoro.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import me.telnoro.NativeCalls;
import me.telnoro.helper.TelnoroActivity;
import me.telnoro.helper.TelnoroActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Location.class})
public class LocationHelperTest {
    @Test
    public void followsTheLocationSettingUntilDestructed() {
        NativeCalls.calls.clear();
        TelnoroActivity activity = TelnoroActivityTest.launch().get();
        LocationManager manager = activity.getSystemService(LocationManager.class);
        LocationHelper helper = new LocationHelper(9);
        assertTrue(helper.isValid());

        // isPoweredOn follows the manager's state straight away, with no broadcast needed between
        // the two checks.
        shadowOf(manager).setLocationEnabled(false);
        assertFalse(helper.isPoweredOn());
        shadowOf(manager).setLocationEnabled(true);
        assertTrue(helper.isPoweredOn());
        activity.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        shadowOf(activity.getMainLooper()).idle();
        assertArrayEquals(new Object[] {9L, true}, NativeCalls.last("onStateChanged"));

        helper.powerOn();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        helper.destruct();
        // The count is taken before the broadcast so the test can show nothing more is forwarded
        // after destruct.
        int forwarded = NativeCalls.of("onStateChanged").size();
        activity.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(forwarded, NativeCalls.of("onStateChanged").size());
        assertFalse(helper.isValid());
    }
}
