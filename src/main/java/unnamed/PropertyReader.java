package unnamed;

public final class PropertyReader {
    private PropertyReader() {
    }

    /** The named system property as an int; defaultValue when it is unset or not a number. */
    public static int readInt(int defaultValue, int flags, String name) {
        String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
