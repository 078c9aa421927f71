package unnamed;

// One registration of a BackCallback with a dispatcher. It takes presses only while enabled.
public final class BackPressCallback {
  public final BackCallback callback;
  boolean enabled;
  public BackDispatcher dispatcher;

  public BackPressCallback(BackCallback callback, BackPressOwner owner) {
    this.callback = callback;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;

    if (dispatcher != null) {
      dispatcher.stack.refresh();
    }
  }

  void remove() {
    if (dispatcher != null) {
      dispatcher.handlers.remove(this);
      dispatcher.stack.deque.remove(this);
      dispatcher.stack.refresh();
      dispatcher = null;
    }
  }
}
