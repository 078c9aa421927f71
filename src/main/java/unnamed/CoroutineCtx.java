package unnamed;

public interface CoroutineCtx {
  /** The element stored under key, or null. */
  Object get(Object key);
}
