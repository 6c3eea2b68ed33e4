package unnamed;

/** The innermost link of a token chain: an int value. */
public final class IntToken extends TokenType {
    public IntToken(int value) {
        super(value, null);
    }
}
