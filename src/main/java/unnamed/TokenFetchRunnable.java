/*
 * Completes a TaskSource from a blocking Firebase token fetch, with the token or with the thrown
 * exception. Any kind other than 1 leaves the task uncompleted.
 */
package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

public final class TokenFetchRunnable implements Runnable {
  private final FirebaseMessaging messaging;
  private final TaskSource completer;
  private final int kind;

  public TokenFetchRunnable(FirebaseMessaging messaging, TaskSource completer, int kind) {
    this.messaging = messaging;
    this.completer = completer;
    this.kind = kind;
  }

  @Override
  public void run() {
    // Kind 1 fetches the messaging token (blocking) into the task.
    if (kind != 1) return;
    String token;
    try {
      token = messaging.blockingGetToken();
    } catch (Exception error) {
      completer.setException(error);
      return;
    }
    // Because this is outside the try, a throw during completion is not caught into a second
    // completion.
    completer.setResult(token);
  }
}
