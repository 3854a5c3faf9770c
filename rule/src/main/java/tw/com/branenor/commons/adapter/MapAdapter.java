package tw.com.branenor.commons.adapter;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A {@link Map} that keeps its entries in the map the supplier gives.
 */
public class MapAdapter<K, V> extends AbstractMap<K, V> {

  protected final Map<K, V> map;

  public MapAdapter(Supplier<? extends Map<K, V>> mapSupplier) {
    this.map = mapSupplier.get();
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    return map.entrySet();
  }

  @Override
  public V get(Object key) {
    return map.get(key);
  }

  @Override
  public V put(K key, V value) {
    return map.put(key, value);
  }

}
