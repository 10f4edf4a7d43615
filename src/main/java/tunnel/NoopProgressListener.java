/*
 * Progress sink that discards every value, for verification without reporting.
 */
package tunnel;

import java.util.function.IntConsumer;

public final class NoopProgressListener implements IntConsumer {
  @Override
  public void accept(int value) {}
}
