package unnamed;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a picked receipt off the main thread and answers, on the main thread, its bytes and MIME
 * type, or RECEIPT where the channel's open would refuse it (type not allowed, empty, over 5 MB)
 * or it can't be read.
 */
public final class PickerTask implements Runnable {
    public static final int MAX_BYTES = 5242880;

    public final PendingPicker picker;
    public final Uri uri;
    public final MethodResult result;
    public final int kind;

    public PickerTask(PendingPicker picker, Uri uri, MethodResult result, int kind) {
        this.picker = picker;
        this.uri = uri;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        Map<String, Object> picked = null;
        try {
            ContentResolver resolver = picker.activity.getContentResolver();
            String mime = resolver.getType(uri);
            if (picker.mimeExtensions.containsKey(mime)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = resolver.openInputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Stops once past the limit; more would be refused anyway.
                    while (out.size() <= MAX_BYTES && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                if (out.size() > 0 && out.size() <= MAX_BYTES) {
                    picked = new LinkedHashMap<>();
                    picked.put("bytes", out.toByteArray());
                    picked.put("mime", mime);
                }
            }
        } catch (Exception e) {
            // Unreadable, or the provider gave no stream: refused like an invalid file.
        }
        Map<String, Object> answer = picked;
        picker.activity.runOnUiThread(() -> {
            if (answer != null) {
                result.success(answer);
            } else {
                result.error("RECEIPT", "Invalid receipt file.", null);
            }
        });
    }
}
