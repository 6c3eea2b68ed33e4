package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableKt {
    private CloseableKt() {
    }

    /**
     * Closes the resource. With a failure already in hand, a close failure is added to it as
     * suppressed, so the first failure is the one kept; with none, a close failure is thrown.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
