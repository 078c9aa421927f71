/*
 * An immutable holder of a single integer, set once at construction.
 */
package unnamed;

public final class IntMarker {
  public final int value;

  public IntMarker(int value) {
    this.value = value;
  }
}
