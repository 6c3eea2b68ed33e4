package unnamed;

/** Stand-in for Flutter's event sink: sends events to the Flutter UI over an event channel. */
public interface EventSink {
    void success(Object event);
}
