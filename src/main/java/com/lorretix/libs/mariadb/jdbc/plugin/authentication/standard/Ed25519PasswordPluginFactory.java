package com.lorretix.libs.mariadb.jdbc.plugin.authentication.standard;

import com.lorretix.libs.mariadb.jdbc.Configuration;
import com.lorretix.libs.mariadb.jdbc.HostAddress;
import com.lorretix.libs.mariadb.jdbc.plugin.AuthenticationPlugin;
import com.lorretix.libs.mariadb.jdbc.plugin.AuthenticationPluginFactory;

/**
 * Client ed25519 password plugin factory
 *
 * <p>Password's utf-8 encode is hashed by SHA-512, compute a edwards25519 signing key by hashing 32
 * bytes of the result. The seed (8 bytes) + this key will generate a signature on the initial seed.
 *
 * <p>This plugin permit the use of eddsa web authentication method.
 */
public class Ed25519PasswordPluginFactory implements AuthenticationPluginFactory {

  /**
   * {@inheritDoc}
   *
   * @return type name
   */
  @Override
  public String type() {
    return "client_ed25519";
  }

  /**
   * {@inheritDoc}
   *
   * @param authenticationData authentication data coming from connection string (or null)
   * @param partialSeed server salt seed (or null)
   * @param conf connection configuration
   * @param hostAddress host name and port information
   * @return plugin authentication plugin
   */
  @Override
  public AuthenticationPlugin initialize(
      String authenticationData, byte[] partialSeed, Configuration conf, HostAddress hostAddress) {
    // conf and hostAddress are unused. The plugin is built from the connection-string data and the
    // server seed. By the interface contract, either of these may be null, so the plugin has to
    // cope with both.
    return new Ed25519PasswordPlugin(authenticationData, partialSeed);
  }
}
