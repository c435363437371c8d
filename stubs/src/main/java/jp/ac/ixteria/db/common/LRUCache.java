// Stand-in for jp.ac.ixteria.db.common.LRUCache of the EDB platform library: a map that drops the
// least recently used entry beyond its capacity. Null values are stored like any other value.
package jp.ac.ixteria.db.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K, V> extends LinkedHashMap<K, V> {
  private final int capacity;

  public LRUCache(int capacity) {
    super(16, 0.75f, true);
    this.capacity = capacity;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > capacity;
  }
}
