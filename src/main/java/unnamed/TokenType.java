package unnamed;

/** A link of a token chain: what it adds (a class, an index or a value) and the link it wraps. */
public class TokenType {
    public final Object key;
    public final TokenType inner;

    public TokenType(Object key, TokenType inner) {
        this.key = key;
        this.inner = inner;
    }
}
