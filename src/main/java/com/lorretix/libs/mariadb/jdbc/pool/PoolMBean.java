package com.lorretix.libs.mariadb.jdbc.pool;

/** Pool JMX MBean */
public interface PoolMBean {

  /***
   * Return active connection number.
   *
   * @return current active connection number
   */
  long getActiveConnections();

  /***
   * Return current total active connection, in use connection and idle connection.
   *
   * @return current total active connection, in use connection and idle connection.
   */
  long getTotalConnections();

  /***
   * Return current total idle connection.
   *
   * @return current total idle connection
   */
  long getIdleConnections();

  /***
   * Return total connection requests.
   *
   * @return total connection requests
   */
  long getConnectionRequests();
}
