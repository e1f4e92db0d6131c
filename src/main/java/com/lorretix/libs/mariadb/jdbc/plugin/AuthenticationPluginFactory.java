package com.lorretix.libs.mariadb.jdbc.plugin;

import com.lorretix.libs.mariadb.jdbc.Configuration;
import com.lorretix.libs.mariadb.jdbc.HostAddress;

/** Authentication plugin factory */
public interface AuthenticationPluginFactory {

  /**
   * Plugin authentication type name.
   *
   * @return plugin type.
   */
  String type();

  /**
   * Initialize plugin.
   *
   * @param authenticationData authentication data coming from connection string (or null)
   * @param partialSeed server salt seed (or null)
   * @param conf connection configuration
   * @param hostAddress host name and port information
   * @return authentication plugin
   */
  AuthenticationPlugin initialize(
      String authenticationData, byte[] partialSeed, Configuration conf, HostAddress hostAddress);

  /**
   * Is plugin requiring ssl.
   *
   * @return true if plugin only works under SSL. (Probably plugin with clear password exchange)
   */
  default boolean requireSecure() {
    // Defaults to false. A factory reports an SSL requirement only by overriding this, as the
    // dialog/pam factory does.
    return false;
  }
}
