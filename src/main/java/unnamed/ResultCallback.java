package unnamed;

// Receives the answer of a launcher made by ComponentActivity.registerForResult.
public interface ResultCallback {
  void onResult(Object result);
}
