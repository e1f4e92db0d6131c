package com.lorretix.libs.mariadb.jdbc.client.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * ClosableLock class.
 *
 * <p>Idea is to unlock lock when done using {@code try-with-resources} technique
 *
 * <p>Pattern will be</p>
 *
 * <pre>
 * private final ClosableLock L = new ClosableLock();
 *
 * public void method()
 *  throws Exception
 * {
 *     try (var c = L.closeableLock()) {
 *         // use critical section
 *     }
 * }
 * </pre>
 */
public final class ClosableLock extends ReentrantLock implements AutoCloseable {

  private static final long serialVersionUID = -8041187539350329669L;

  /**
   * lock and return current.
   *
   * @return current lock instance.
   */
  public ClosableLock closeableLock() {
    // Locks before returning, so the try-with-resources header already holds the lock for the
    // whole block. Each nested call on this reentrant lock needs its own close.
    this.lock();
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public void close() {
    // Must run on the thread that locked; otherwise ReentrantLock.unlock throws
    // IllegalMonitorStateException.
    this.unlock();
  }
}
