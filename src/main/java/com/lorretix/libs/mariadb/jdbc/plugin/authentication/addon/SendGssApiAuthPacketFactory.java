/*
 * Factory registered under the type name auth_gssapi_client that builds a SendGssApiAuthPacket.
 */
package com.lorretix.libs.mariadb.jdbc.plugin.authentication.addon;

import com.lorretix.libs.mariadb.jdbc.Configuration;
import com.lorretix.libs.mariadb.jdbc.HostAddress;
import com.lorretix.libs.mariadb.jdbc.plugin.AuthenticationPlugin;
import com.lorretix.libs.mariadb.jdbc.plugin.AuthenticationPluginFactory;

/**
 * GssApi client authentication plugin initialisation
 *
 * <p>This module instantiate plugin
 */
public class SendGssApiAuthPacketFactory implements AuthenticationPluginFactory {

  @Override
  public String type() {
    return "auth_gssapi_client";
  }

  @Override
  public AuthenticationPlugin initialize(
      String authenticationData, byte[] partialSeed, Configuration conf, HostAddress hostAddress) {
    // Only the server seed and the configuration reach the plugin; authenticationData and
    // hostAddress are ignored, and requireSecure keeps its default of false.
    return new SendGssApiAuthPacket(partialSeed, conf);
  }
}
