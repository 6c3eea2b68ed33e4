package unnamed;

/** Stand-in for Flutter's method call result: the answer that goes back to the Flutter UI. */
public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
