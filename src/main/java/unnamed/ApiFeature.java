package unnamed;

/** A named remote API feature and its version. */
public final class ApiFeature {
  public final String name;
  public final int oldVersion;
  public final long version;
  public final boolean flag;

  public ApiFeature(String name, int oldVersion, long version, boolean flag) {
    this.name = name;
    this.oldVersion = oldVersion;
    this.version = version;
    this.flag = flag;
  }
}
