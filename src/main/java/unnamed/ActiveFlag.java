package unnamed;

/** A state marker that tells whether it is active. */
public final class ActiveFlag {
  public final boolean isActive;

  public ActiveFlag(boolean isActive) {
    this.isActive = isActive;
  }
}
