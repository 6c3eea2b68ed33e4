package unnamed;

/** Stand-in for Google Play services' task completion listener. */
public interface CompletionListener {
    void onSettingsResult(TaskImpl task);
}
