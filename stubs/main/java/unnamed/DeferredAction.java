package unnamed;

/** Stand-in for the Flutter location plugin's action that runs later with the argument it holds. */
public abstract class DeferredAction {
    public final Object argument;

    public DeferredAction(Object argument) {
        this.argument = argument;
    }

    public abstract void run(Object argument);
}
