package unnamed;

import java.util.ArrayList;

public final class LifecycleRegistry {
  public interface Observer {
    void onStateChanged(LifecycleState state);
  }

  public LifecycleState state = LifecycleState.INITIALIZED;
  private final ArrayList<Observer> observers = new ArrayList<>();

  // A new observer is told the current state at once.
  public void addObserver(Observer observer) {
    observers.add(observer);
    observer.onStateChanged(state);
  }

  public void removeObserver(Observer observer) {
    observers.remove(observer);
  }

  void moveTo(LifecycleState next) {
    state = next;

    // A copy, since an observer may remove itself.
    for (Observer observer : new ArrayList<>(observers)) {
      observer.onStateChanged(next);
    }
  }
}
