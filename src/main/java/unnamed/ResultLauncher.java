/*
 * Pairs an activity and a request code with a contract and a result callback. launch(input) has
 * the contract start with that request code, and the callback is only stored here.
 */
package unnamed;

import android.app.Activity;

public final class ResultLauncher {
  final Activity activity;
  final int requestCode;
  final ResultCallback callback;
  final ContractSpec contract;

  public ResultLauncher(Activity activity, int requestCode, ResultCallback callback, ContractSpec contract) {
    this.activity = activity;
    this.requestCode = requestCode;
    this.callback = callback;
    this.contract = contract;
  }

  // An ActivityNotFoundException from the start reaches the caller.
  public void launch(Object input) {
    contract.start(activity, input, requestCode);
  }
}
