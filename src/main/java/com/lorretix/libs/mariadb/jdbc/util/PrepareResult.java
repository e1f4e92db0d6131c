package com.lorretix.libs.mariadb.jdbc.util;

/** Handle prepare results */
public interface PrepareResult {

  /**
   * Get query string.
   *
   * @return query
   */
  String getSql();

  /**
   * Statement parameter count
   *
   * @return statement parameter count.
   */
  int getParamCount();
}
