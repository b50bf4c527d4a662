/*
 * Tests AuthorizationManagementActivity, which opens an authorization URI in another activity and
 * finishes with the redirect it receives back. An intent from makeStartIntent opens the URI with
 * ACTION_VIEW. A later redirect delivered as a new intent finishes with RESULT_OK and the redirect
 * URI. Resuming without a redirect, starting without stored state, or starting without a URI each
 * finish RESULT_CANCELED with a reason in EXTRA_EXCEPTION.
 */
package me.telnoro.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationManagementActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume, so the activity has already acted on its intent when
     * this returns.
     */
    private static ActivityController<AuthorizationManagementActivity> start(Intent intent) {
        return Robolectric.buildActivity(AuthorizationManagementActivity.class, intent).setup();
    }

    /**
     * Checks finishing, RESULT_CANCELED and the exact reason string the activity put in its result
     * intent.
     */
    private static void assertCanceled(Activity activity, String why) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(why, shadowOf(activity).getResultIntent()
                .getStringExtra(AuthorizationManagementActivity.EXTRA_EXCEPTION));
    }

    @Test
    public void opensTheEndpointAndReturnsTheRedirect() {
        ActivityController<AuthorizationManagementActivity> controller =
                start(AuthorizationManagementActivity.makeStartIntent(context, "https://example.test/auth"));
        ShadowActivity shadow = shadowOf(controller.get());
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.test/auth"), opened.getData());

        // The redirect, a browsable VIEW on the app's scheme, is resolved through the package
        // manager to confirm the manifest routes it to this activity. It is then delivered as a
        // new intent between pause and resume.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("me.telnoro.telnoro:/oauth?code=42"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = context.getPackageManager().resolveActivity(redirect, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(AuthorizationManagementActivity.class.getName(), handler.activityInfo.name);
        controller.pause().newIntent(redirect.setClassName(handler.activityInfo.packageName, handler.activityInfo.name)).resume();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(redirect.getData(), shadow.getResultIntent().getData());
    }

    @Test
    public void endsCanceledWithItsReason() {
        ActivityController<AuthorizationManagementActivity> controller =
                start(AuthorizationManagementActivity.makeStartIntent(context, "https://example.test/auth"));
        // Pausing and resuming with no redirect counts as cancellation by the user.
        controller.pause().resume();
        assertCanceled(controller.get(), "Authorization flow canceled by user");

        // Only create() runs here: an intent not built by makeStartIntent already cancels during
        // creation.
        AuthorizationManagementActivity withoutState = Robolectric.buildActivity(
                AuthorizationManagementActivity.class, new Intent(context, AuthorizationManagementActivity.class)).create().get();
        assertCanceled(withoutState, "No stored state, unable to handle response");

        assertCanceled(start(AuthorizationManagementActivity.makeStartIntent(context, null)).get(),
                "Authorization flow canceled because no auth URI was specified");
    }
}
