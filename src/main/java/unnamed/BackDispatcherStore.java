package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class BackDispatcherStore {
  public final AtomicReference<BackDispatcherState> state = new AtomicReference<>(new BackDispatcherState());

  // Gives the press to the enabled handler that was registered last; false when there is none.
  public boolean onBackPressed() {
    BackPressCallback handler = state.get().dispatcher.stack.active;

    if (handler == null) {
      return false;
    }

    handler.callback.handleOnBackPressed();
    return true;
  }
}
