package com.lorretix.libs.mariadb.jdbc.util.timeout;

/** timeout handler for query socket timeout */
public interface QueryTimeoutHandler extends AutoCloseable {

  /**
   * Set timeout for current query, and return a closeable object that will reset socketTimeout back
   * to standard after that query timeout limit.
   *
   * @param queryTimeout query timeout
   * @return closeable handler
   */
  QueryTimeoutHandler create(int queryTimeout);

  /**
   * Close the handler. The timeout set by method {@link #create(int) create} will cancel
   * {@link #create(int) create}, a future {@link #close() close} method will have no more effect.
   */
  @Override
  void close();
}
