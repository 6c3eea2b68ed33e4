package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import lk.wst.vantrack.MainActivity;

/**
 * The receipts channel's picker state, shared by {@code pick} and MainActivity.onActivityResult:
 * the result waiting for the picked document (one picker at a time) and the receipt types allowed.
 */
public final class PendingPicker {
    public final MainActivity activity;
    /** Allowed MIME types, in the order given to the picker, and their file extensions. */
    public final Map<String, String> mimeExtensions = new LinkedHashMap<>();
    public final int requestCode = 4203;
    public MethodResult result;

    public PendingPicker(MainActivity activity) {
        this.activity = activity;
        mimeExtensions.put("application/pdf", ".pdf");
        mimeExtensions.put("image/jpeg", ".jpg");
        mimeExtensions.put("image/png", ".png");
    }
}
