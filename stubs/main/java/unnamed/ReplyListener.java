package unnamed;

/** Stand-in for Flutter's key event channel reply: takes the Flutter UI's answer to a key event. */
public interface ReplyListener {
    void onKeyEventReply(Object reply);
}
