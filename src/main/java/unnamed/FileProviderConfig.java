package unnamed;

import java.io.File;
import java.util.HashMap;

/** What a file provider shares: its roots (name to canonical directory) under its authority. */
public final class FileProviderConfig {
  public final HashMap<String, File> roots = new HashMap<>();
  public final String authority;

  public FileProviderConfig(String authority) {
    this.authority = authority;
  }
}
