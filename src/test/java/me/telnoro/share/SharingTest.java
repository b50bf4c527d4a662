/*
 * Checks the Sharing entry points against the activity launched by TelnoroActivityTest. Each share
 * starts a chooser whose wrapped intent is inspected. The chooser's result sender then reports the
 * picked app back through onShared, with the id and query string given to the share call.
 */
package me.telnoro.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import java.io.File;
import java.util.List;

import me.telnoro.NativeCalls;
import me.telnoro.helper.TelnoroActivity;
import me.telnoro.helper.TelnoroActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.Share.class})
public class SharingTest {
    @Test
    public void sharesExamsAndTextThroughTheChooser() throws Exception {
        NativeCalls.calls.clear();
        TelnoroActivity activity = TelnoroActivityTest.launch().get();
        File first = new File(activity.getFilesDir(), "a.png");
        File second = new File(activity.getFilesDir(), "b.png");
        assertTrue(first.createNewFile() && second.createNewFile());

        // An exam share with no files starts no activity at all.
        Sharing.shareExam(1, "q0", "subject", new String[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Two files produce an ACTION_SEND_MULTIPLE with the subject argument as EXTRA_TEXT and
        // one FileProvider content URI per file under my_exports. The files are also copied into
        // my_exports in the cache directory.
        Sharing.shareExam(1, "q1", "subject", new String[] {first.getPath(), second.getPath()});
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("subject", share.getStringExtra(Intent.EXTRA_TEXT));
        List<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(Uri.parse("content://me.telnoro.telnoro.share.fileprovider/my_exports/a.png"), streams.get(0));
        assertEquals(Uri.parse("content://me.telnoro.telnoro.share.fileprovider/my_exports/b.png"), streams.get(1));
        assertTrue(new File(activity.getCacheDir(), "my_exports/b.png").exists());

        // A text share puts the text in EXTRA_TEXT and the title in EXTRA_SUBJECT.
        Sharing.shareText(2, "q2", "title", "text");
        chooser = shadowOf(activity).getNextStartedActivity();
        share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("title", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Sending the chooser's result IntentSender with a chosen component records onShared with
        // the share's id and query and the component in ComponentName short-string form.
        IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class);
        chosen.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("org.example.mail", "org.example.mail.Send")), null, null);
        shadowOf(activity.getMainLooper()).idle();
        assertArrayEquals(new Object[] {2L, "q2", "{org.example.mail/org.example.mail.Send}"}, NativeCalls.last("onShared"));
    }
}
