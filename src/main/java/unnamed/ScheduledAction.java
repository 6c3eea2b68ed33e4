package unnamed;

import android.media.ToneGenerator;

/** Releases the feedback tone generator once its tone has played. */
public final class ScheduledAction implements Runnable {
    public final int kind;
    public final ToneGenerator toneGenerator;

    public ScheduledAction(int kind, ToneGenerator toneGenerator) {
        this.kind = kind;
        this.toneGenerator = toneGenerator;
    }

    @Override
    public void run() {
        toneGenerator.release();
    }
}
