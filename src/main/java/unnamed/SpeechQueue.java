package unnamed;

import java.util.ArrayDeque;

/** Warnings waiting for the engine, oldest first; count is their number. */
public final class SpeechQueue {
    private final ArrayDeque<WarningUtterance> items = new ArrayDeque<>();
    public int count;

    public void addLast(WarningUtterance utterance) {
        items.addLast(utterance);
        count = items.size();
    }

    /** Takes the oldest warning, or null when none is waiting. */
    public WarningUtterance removeFirstOrNull() {
        WarningUtterance first = items.pollFirst();
        count = items.size();
        return first;
    }

    public void clear() {
        items.clear();
        count = 0;
    }
}
