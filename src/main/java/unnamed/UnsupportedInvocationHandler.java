/*
 * A singleton FailureSink whose fail turns its first argument into a throwable and throws it,
 * ignoring the second. Loading the class also passes to StaticHelpers.install a chain of four
 * TokenType wrappers around IntToken(1), with indexes 2, 3 and 4.
 */
package unnamed;

public final class UnsupportedInvocationHandler implements FailureSink {
    public static final UnsupportedInvocationHandler INSTANCE;

    static {
        INSTANCE = new UnsupportedInvocationHandler();
        StaticHelpers.install(StaticHelpers.forClass(TokenType.class, StaticHelpers.withIndex(StaticHelpers.forClass(TokenType.class, StaticHelpers.withIndex(StaticHelpers.forClass(TokenType.class, StaticHelpers.withIndex(StaticHelpers.forClass(TokenType.class, new IntToken(1)), 2)), 3)), 4)));
    }

    @Override
    public final void fail(Object obj, Object obj2) {
        throw StaticHelpers.toThrowable(obj);
    }
}
