package unnamed;

import java.util.ArrayDeque;

/** Stand-in for Google Play services' task listener queue: the listeners a task has yet to run. */
public final class ListenerQueue {
    private final ArrayDeque<ListenerEntry> entries = new ArrayDeque<>();

    public synchronized void add(ListenerEntry entry) {
        entries.add(entry);
    }

    synchronized ListenerEntry poll() {
        return entries.poll();
    }
}
