package unnamed;

/** Three values and a kind; only declared, nothing reads its parts. */
public final class ValueHolder {
  public ValueHolder(Object first, Object second, Object third, int kind) {
  }
}
