package unnamed;

/** A named remote API feature and its version; only declared, nothing reads its parts. */
public final class ApiFeature {
  public ApiFeature(String name, int oldVersion, long version, boolean flag) {
  }
}
