package unnamed;

/** A wrapper over an accessibility node, as visitNode takes it. */
public interface AccessibilityNodeWrapper {
}
