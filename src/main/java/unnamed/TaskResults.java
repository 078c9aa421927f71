/*
 * Each factory completes a new TaskSource before returning its task, so any listener added
 * afterwards runs at once.
 */
package unnamed;

/** Already finished PendingResults. */
public final class TaskResults {
  public static PendingResult forValue(Object value) {
    TaskSource source = new TaskSource();
    source.setResult(value);
    return source.task;
  }

  public static PendingResult forFailure(Exception error) {
    TaskSource source = new TaskSource();
    source.setException(error);
    return source.task;
  }
}
