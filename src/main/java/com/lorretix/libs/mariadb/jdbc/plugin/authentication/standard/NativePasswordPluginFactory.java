/*
 * Factory registered under the type name mysql_native_password that builds a NativePasswordPlugin.
 */
package com.lorretix.libs.mariadb.jdbc.plugin.authentication.standard;

import com.lorretix.libs.mariadb.jdbc.Configuration;
import com.lorretix.libs.mariadb.jdbc.HostAddress;
import com.lorretix.libs.mariadb.jdbc.plugin.AuthenticationPlugin;
import com.lorretix.libs.mariadb.jdbc.plugin.AuthenticationPluginFactory;

/** "Native authentication" plugin initialisation */
public class NativePasswordPluginFactory implements AuthenticationPluginFactory {

  @Override
  public String type() {
    return "mysql_native_password";
  }

  @Override
  public AuthenticationPlugin initialize(
      String authenticationData, byte[] partialSeed, Configuration conf, HostAddress hostAddress) {
    // Passes the connection-string authentication data and the server seed through unchanged;
    // configuration and host address are not used, and requireSecure keeps its default of false.
    return new NativePasswordPlugin(authenticationData, partialSeed);
  }
}
