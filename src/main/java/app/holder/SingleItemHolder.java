package app.holder;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * Wraps a single item so that it can be passed to methods requiring a {@link Resource}.
 * @param <Y> The type of the value.
 */
public class SingleItemHolder<Y> implements Resource<Y> {
  protected final Y value;

  /**
   * getValueClass calls getClass on the stored value, so the value must be non-null.
   */
  public SingleItemHolder(Y value) {
    this.value = Preconditions.checkNotNull(value);
  }

  @Override
  public Class<Y> getResourceClass() {
    // Reports the runtime class of the value, which may be a subclass of Y; the cast is unchecked.
    return (Class<Y>) value.getClass();
  }

  @Override
  public final Y get() {
    return value;
  }

  @Override
  public void recycle() {
    // Do nothing.
  }

  @Override
  public final int getSize() {
    return 1;
  }
}
