package unnamed;

/** Stand-in for Flutter's method call handler: answers the calls on one method channel. */
public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
