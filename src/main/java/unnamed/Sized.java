/*
 * Declares a single int size() query.
 */
package unnamed;

public interface Sized {
    int size();
}
