package tw.com.branenor.commons.adapter;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * A {@link Collection} that keeps its elements in the bag it is given; subclasses may replace the
 * bag.
 */
public class CollectionAdapter<E> extends AbstractCollection<E> {

  protected Collection<E> bag;

  public CollectionAdapter(Collection<E> bag) {
    this.bag = Objects.requireNonNull(bag, "bag");
  }

  public CollectionAdapter(Supplier<? extends Collection<E>> bagSupplier) {
    this(bagSupplier.get());
  }

  @Override
  public Iterator<E> iterator() {
    return bag.iterator();
  }

  @Override
  public int size() {
    return bag.size();
  }

  @Override
  public boolean add(E element) {
    return bag.add(element);
  }

}
