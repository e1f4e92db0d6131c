package com.lorretix.libs.mariadb.jdbc.util;

import com.lorretix.libs.mariadb.jdbc.Configuration;

import javax.net.SocketFactory;

/** Socket factory */
public abstract class ConfigurableSocketFactory extends SocketFactory {

  /**
   * configure factory with connection configuration.
   *
   * @param configuration configuration
   * @param host host (from configuration).
   */
  public abstract void setConfiguration(Configuration configuration, String host);
}
