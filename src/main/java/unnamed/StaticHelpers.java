package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Helpers outlined from several classes. */
public final class StaticHelpers {
    /** The token chains installed so far. */
    public static final List<TokenType> installed = new CopyOnWriteArrayList<>();

    private StaticHelpers() {
    }

    /** What to throw for the failure: a RuntimeException as is, anything else wrapped in one. */
    public static RuntimeException toThrowable(Object failure) {
        if (failure instanceof RuntimeException) {
            return (RuntimeException) failure;
        }
        return failure instanceof Throwable ? new RuntimeException((Throwable) failure) : new RuntimeException(String.valueOf(failure));
    }

    /** The code string at the index; the strings are not in the code, so this is the index. */
    public static String errorCode(int index) {
        return String.valueOf(index);
    }

    /** The description string at the index; the strings are not in the code, so this is the index. */
    public static String errorDescription(int index) {
        return String.valueOf(index);
    }

    public static void install(TokenType chain) {
        installed.add(chain);
    }

    /** Wraps the chain in a link for the class. */
    public static TokenType forClass(Class<?> type, TokenType inner) {
        return new TokenType(type, inner);
    }

    /** Wraps the chain in a link for the index. */
    public static TokenType withIndex(TokenType inner, int index) {
        return new TokenType(index, inner);
    }
}
