/*
 * A singleton FailureSink whose fail throws its first argument converted to a throwable; loading
 * the class installs three TokenType wrappers around IntToken(1), with indexes 2 and 3.
 */
package unnamed;

public final class UnsupportedOperationHandler implements FailureSink {
    public static final UnsupportedOperationHandler INSTANCE;

    static {
        INSTANCE = new UnsupportedOperationHandler();
        StaticHelpers.install(StaticHelpers.forClass(TokenType.class, StaticHelpers.withIndex(StaticHelpers.forClass(TokenType.class, StaticHelpers.withIndex(StaticHelpers.forClass(TokenType.class, new IntToken(1)), 2)), 3)));
    }

    @Override
    public final void fail(Object obj, Object obj2) {
        throw StaticHelpers.toThrowable(obj);
    }
}
