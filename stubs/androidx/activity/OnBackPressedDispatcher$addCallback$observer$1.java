// Stand-in for the lifecycle observer that androidx.activity's OnBackPressedDispatcher.addCallback(owner,
// callback) attaches, typed with this app's back and lifecycle classes: the handler takes presses from
// ON_START to ON_STOP, and ON_DESTROY removes the handler and this observer.
package androidx.activity;

import unnamed.BackDispatcherStore;
import unnamed.BackPressCallback;
import unnamed.LifecycleRegistry;
import unnamed.LifecycleState;

public final class OnBackPressedDispatcher$addCallback$observer$1 implements LifecycleRegistry.Observer {
  private final BackPressCallback handler;

  public OnBackPressedDispatcher$addCallback$observer$1(
    BackPressCallback handler,
    BackDispatcherStore dispatcher,
    LifecycleRegistry lifecycle
  ) {
    this.handler = handler;
  }

  @Override
  public void onStateChanged(LifecycleState state) {
    if (state == LifecycleState.DESTROYED) {
      // Closing the callback removes its handlers and, through its closeables, this observer.
      handler.callback.remove();
    } else if (state == LifecycleState.CREATED) {
      handler.setEnabled(false);
    } else if (state.compareTo(LifecycleState.STARTED) >= 0) {
      handler.setEnabled(true);
    }
  }
}
