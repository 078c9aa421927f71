package unnamed;

/** The producer side of a PendingResult: whoever does the work finishes `task` here. */
public class TaskSource {
  public final PendingResult task = new PendingResult();

  public void setResult(Object value) {
    task.complete(value, null);
  }

  public void setException(Exception error) {
    task.complete(null, error);
  }
}
