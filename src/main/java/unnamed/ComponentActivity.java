package unnamed;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ComponentActivity extends Activity {
  public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry();
  // Holds the back dispatcher; get() gives the same instance every time.
  public final AtomicReference<BackDispatcherStore> backDispatcherStore = new AtomicReference<>(new BackDispatcherStore());
  // The request code of a launcher is its index here. Launchers are registered in the constructor,
  // so a recreated activity maps a late result to the same callback.
  private final ArrayList<ResultLauncher> launchers = new ArrayList<>();

  public final ResultLauncher registerForResult(ResultCallback callback, ContractSpec contract) {
    ResultLauncher launcher = new ResultLauncher(this, launchers.size(), callback, contract);
    launchers.add(launcher);
    return launcher;
  }

  private void deliver(int requestCode, Object result) {
    if (requestCode >= 0 && requestCode < launchers.size()) {
      launchers.get(requestCode).callback.onResult(result);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    deliver(requestCode, new Instrumentation.ActivityResult(resultCode, data));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    deliver(
      requestCode,
      grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
    );
  }

  @Override
  public void onBackPressed() {
    if (!backDispatcherStore.get().onBackPressed()) {
      super.onBackPressed();
    }
  }

  // The platform's own back behaviour, for a handler that does not take the press.
  void defaultBack() {
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    lifecycleRegistry.moveTo(LifecycleState.CREATED);
  }

  @Override
  protected void onStart() {
    super.onStart();
    lifecycleRegistry.moveTo(LifecycleState.STARTED);
  }

  @Override
  protected void onResume() {
    super.onResume();
    lifecycleRegistry.moveTo(LifecycleState.RESUMED);
  }

  @Override
  protected void onPause() {
    lifecycleRegistry.moveTo(LifecycleState.STARTED);
    super.onPause();
  }

  @Override
  protected void onStop() {
    lifecycleRegistry.moveTo(LifecycleState.CREATED);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    lifecycleRegistry.moveTo(LifecycleState.DESTROYED);
    super.onDestroy();
  }
}
