/*
 * Checks the invite channel on a Robolectric-built MainActivity: whatsapp opens a wa.me view link
 * carrying the message, share wraps a send intent in a chooser, a blank message fails with
 * INVALID_INVITE and an unknown method is reported not implemented.
 */
package lk.wst.vantrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    @Test
    public void invitesOpenWhatsAppOrTheShareSheet() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Reply whatsapp = Reply.call(activity, "invite", "whatsapp", Map.of("message", "Join trip 7", "phone", ""));
        assertEquals(Boolean.TRUE, whatsapp.value);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The spaces are encoded as %20, not +, and an empty phone leaves the link's path bare.
        assertEquals("https://wa.me/?text=Join%20trip%207", view.getDataString());

        assertEquals(Boolean.TRUE, Reply.call(activity, "invite", "share", Map.of("message", "Join")).value);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Join", send.getStringExtra(Intent.EXTRA_TEXT));

        // A message of only whitespace counts as blank.
        assertEquals("INVALID_INVITE", Reply.call(activity, "invite", "share", Map.of("message", " ")).errorCode);
        assertEquals(true, Reply.call(activity, "invite", "sms", Map.of("message", "Join")).notImplemented);
    }
}
