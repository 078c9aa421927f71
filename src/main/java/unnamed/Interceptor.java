package unnamed;

/** Decides where intercepted continuations resume. */
public interface Interceptor {
}
