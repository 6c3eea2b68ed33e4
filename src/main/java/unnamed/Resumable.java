package unnamed;

/** A continuation that a suspended call resumes when it completes. */
public interface Resumable {
}
