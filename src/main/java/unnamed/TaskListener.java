package unnamed;

/** Told once a PendingResult has finished, on the executor it was added with. */
public interface TaskListener {
  void onComplete(PendingResult task);
}
