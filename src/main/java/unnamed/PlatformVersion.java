package unnamed;

public final class PlatformVersion {
  /** Build.VERSION.SDK_INT read by reflection; null when it can't be read or is not positive. */
  public static final Integer sdkInt = readSdkInt();

  private static Integer readSdkInt() {
    try {
      int sdk = Class.forName("android.os.Build$VERSION").getField("SDK_INT").getInt(null);
      return sdk > 0 ? sdk : null;
    } catch (Throwable e) {
      return null;
    }
  }
}
