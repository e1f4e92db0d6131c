package com.lorretix.libs.mariadb.jdbc.plugin.authentication.standard;

import com.lorretix.libs.mariadb.jdbc.Configuration;
import com.lorretix.libs.mariadb.jdbc.HostAddress;
import com.lorretix.libs.mariadb.jdbc.plugin.AuthenticationPlugin;
import com.lorretix.libs.mariadb.jdbc.plugin.AuthenticationPluginFactory;

/** Parsec authentication plugin initialisation */
public class ParsecPasswordPluginFactory implements AuthenticationPluginFactory {

  /**
   * {@inheritDoc}
   *
   * @return "parsec"
   */
  @Override
  public String type() {
    return "parsec";
  }

  /**
   * Initialize plugin.
   *
   * @param authenticationData authentication data coming from connection string (or null)
   * @param partialSeed server salt seed (or null)
   * @param conf connection configuration
   * @param hostAddress host name and port information
   * @return authentication plugin
   */
  @Override
  public AuthenticationPlugin initialize(
      String authenticationData, byte[] partialSeed, Configuration conf, HostAddress hostAddress) {
    // Built from the connection-string data and the server seed alone. Both may be null by the
    // interface contract. conf and hostAddress are not used.
    return new ParsecPasswordPlugin(authenticationData, partialSeed);
  }
}
