package unnamed;

// Ordered: a later state is further along the lifecycle.
public enum LifecycleState {
  DESTROYED,
  INITIALIZED,
  CREATED,
  STARTED,
  RESUMED
}
