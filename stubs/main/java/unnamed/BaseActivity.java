package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter embedding's activity, whose engine and Dart UI are not in this
 * repository. onCreate calls configureChannels, where the app registers its method channels and
 * event channels by name; the host side (the start, the tests) looks them up here and calls them
 * as the Flutter UI would.
 */
public class BaseActivity extends Activity {
    public final Map<String, MethodCallHandler> methodChannels = new HashMap<>();
    public final Map<String, StreamHandler> eventChannels = new HashMap<>();

    /** An event channel's handler: listen hands it the sink that events go to, cancel ends it. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureChannels();
    }

    /** The hook in which the app registers its channels. */
    public void configureChannels() {
    }

    public final void setMethodCallHandler(String channel, MethodCallHandler handler) {
        methodChannels.put(channel, handler);
    }

    public final void setStreamHandler(String channel, StreamHandler handler) {
        eventChannels.put(channel, handler);
    }
}
