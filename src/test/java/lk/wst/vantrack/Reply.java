/*
 * Drives one registered method channel as the Flutter UI would. call looks up the handler under
 * the "lk.wst.vantrack/" prefix, passes it a MethodCall with this Reply as the result, and returns
 * the Reply, whose fields record whether and how the handler answered, possibly later.
 */
package lk.wst.vantrack;

import unnamed.MethodCall;
import unnamed.MethodResult;

/** Calls a registered channel as the Flutter UI does, and records its answer. */
final class Reply implements MethodResult {
    boolean answered;
    Object value;
    String errorCode;
    boolean notImplemented;

    static Reply call(MainActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // methodChannels is a HashMap, so an unregistered channel name gives null here and the
        // call throws a NullPointerException.
        activity.methodChannels.get("lk.wst.vantrack/" + channel)
                .onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    @Override
    public void success(Object result) {
        answered = true;
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        answered = true;
        // Only the code is recorded; the message and details are dropped.
        errorCode = code;
    }

    @Override
    public void notImplemented() {
        answered = true;
        notImplemented = true;
    }
}
