package unnamed;

import android.content.Context;

/**
 * Stand-in for Google Play services' module install client. Its call goes to Play services
 * itself, which is not here: every call completes at once with the modules available.
 */
public final class ModuleClient {
    /** The module install API the client is built for. */
    public static final Object API = new Object();

    public final Context context;

    public ModuleClient(Context context, Object api, ApiOptions options, ClientSettings settings) {
        this.context = context;
    }

    public TaskImpl doCall(int method, ApiCallBuilder call) {
        TaskImpl task = new TaskImpl();
        task.setResult(new ModuleAvailability(0, true));
        return task;
    }
}
