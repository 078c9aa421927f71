package unnamed;

import android.util.ArrayMap;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/** A map kept in the platform's memory-saving ArrayMap (which is final, so it is wrapped). */
public class CompactMap<K, V> extends AbstractMap<K, V> {
  private final ArrayMap<K, V> entries;

  public CompactMap(int capacity) {
    entries = new ArrayMap<>(capacity);
  }

  @Override
  public V put(K key, V value) {
    return entries.put(key, value);
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return entries.entrySet();
  }
}
