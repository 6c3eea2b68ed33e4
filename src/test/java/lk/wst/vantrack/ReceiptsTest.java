/*
 * Drives the receipts channel on a Robolectric MainActivity. For pick, the test starts the picker,
 * feeds onActivityResult a URI from a stub provider, and waits for the answer that the reading
 * thread posts to the main looper. For open, it checks the file written under the cache and the
 * viewer started. Each setUp builds a fresh activity, so picker state does not carry between
 * tests.
 */
package lk.wst.vantrack;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The receipts channel: pick answers a picked document, open shows given bytes in a viewer. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {
    private static final String PDF = "application/pdf";
    private MainActivity activity;

    /** A documents provider whose content://docs/<type> documents have that type. */
    public static final class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return uri.getPath().substring(1); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(Docs.class, "docs");
    }

    /** A picked document of the given type and bytes. */
    private Uri document(String type, byte[] bytes) {
        Uri uri = Uri.parse("content://docs/" + type);
        // The shadow resolver hands out this stream when the document is opened, so these bytes
        // are what the reading thread sees.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Answers the picker with the URI and waits for the reading thread's answer on main. */
    private Reply answer(Reply reply, int requestCode, int resultCode, Uri uri) throws Exception {
        activity.onActivityResult(requestCode, resultCode, new Intent().setData(uri));
        // Polls at most 500 times at 10 ms, about 5 s. The bytes are read off the main thread and
        // the answer is posted to the main looper, which runs only when idled here.
        for (int i = 0; i < 500 && !reply.answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(reply.answered);
        return reply;
    }

    private Reply pick(int resultCode, Uri uri) throws Exception {
        Reply reply = Reply.call(activity, "receipts", "pick", null);
        // The request code comes from the started picker intent, so onActivityResult matches the
        // waiting pick.
        return answer(reply, shadowOf(activity).getNextStartedActivityForResult().requestCode, resultCode, uri);
    }

    @Test
    public void pickAnswersThePickedDocumentsBytesAndType() throws Exception {
        Reply reply = Reply.call(activity, "receipts", "pick", null);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertArrayEquals(new String[]{PDF, "image/jpeg", "image/png"},
                started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // A second pick while one waits fails with BUSY and leaves the first unanswered.
        assertEquals("BUSY", Reply.call(activity, "receipts", "pick", null).errorCode);
        assertFalse(reply.answered);

        byte[] pdf = {'%', 'P', 'D', 'F'};
        answer(reply, started.requestCode, RESULT_OK, document(PDF, pdf));
        Map<?, ?> picked = (Map<?, ?>) reply.value;
        assertArrayEquals(pdf, (byte[]) picked.get("bytes"));
        assertEquals(PDF, picked.get("mime"));
    }

    @Test
    public void pickRefusesWhatOpenWouldRefuseAndFreesThePicker() throws Exception {
        // A cancelled picker answers null with no error code. Each later pick here starting a
        // picker again shows the picker is freed after every answer.
        Reply cancelled = pick(RESULT_CANCELED, null);
        assertNull(cancelled.value);
        assertNull(cancelled.errorCode);
        assertEquals("RECEIPT", pick(RESULT_OK, document("text/plain", new byte[]{1})).errorCode);
        assertEquals("RECEIPT", pick(RESULT_OK, document(PDF, new byte[0])).errorCode);
        // This file is one byte over 5242880. The reader copies 640 full 8192-byte chunks to reach
        // exactly the limit, reads one byte more, stops at 5242881 and refuses it. The next file,
        // exactly at the limit, ends on end of stream and is accepted.
        assertEquals("RECEIPT", pick(RESULT_OK, document("image/jpeg", new byte[5242881])).errorCode);
        Reply fullSize = pick(RESULT_OK, document("image/png", new byte[5242880]));
        assertEquals(5242880, ((byte[]) ((Map<?, ?>) fullSize.value).get("bytes")).length);
    }

    private Reply open(byte[] bytes, String mime) {
        return Reply.call(activity, "receipts", "open", Map.of("bytes", bytes, "mime", mime));
    }

    @Test
    public void openShowsTheWrittenReceiptThroughTheFileProvider() throws Exception {
        // A receipt last modified 48 hours back (2 × 86400000 ms) must be gone once open writes a
        // new one.
        File old = new File(activity.getCacheDir(), "expense-receipts/old.pdf");
        old.getParentFile().mkdirs();
        old.createNewFile();
        old.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        Reply reply = open(png, "image/png");
        assertTrue(reply.answered && reply.errorCode == null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The viewer gets a content URI under the file provider's authority with read permission
        // granted, not a file path.
        assertTrue(view.getData().toString().startsWith("content://lk.wst.vantrack.expensefiles/"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File written = new File(old.getParentFile(), view.getData().getLastPathSegment());
        assertArrayEquals(png, Files.readAllBytes(written.toPath()));
        assertFalse(old.exists());

        // Empty bytes and a type outside the three allowed are refused, and neither starts a
        // viewer.
        assertEquals("RECEIPT", open(new byte[0], PDF).errorCode);
        assertEquals("RECEIPT", open(png, "text/plain").errorCode);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
