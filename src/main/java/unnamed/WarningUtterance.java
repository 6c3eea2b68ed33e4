package unnamed;

/** One warning to speak: its text, the English text to use instead, and its language (en, si or ta). */
public final class WarningUtterance {
    public final String text;
    public final String fallback;
    public final String language;

    public WarningUtterance(String text, String fallback, String language) {
        this.text = text;
        this.fallback = fallback;
        this.language = language;
    }
}
