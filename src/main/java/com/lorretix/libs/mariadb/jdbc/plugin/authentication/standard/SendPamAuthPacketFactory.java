package com.lorretix.libs.mariadb.jdbc.plugin.authentication.standard;

import com.lorretix.libs.mariadb.jdbc.Configuration;
import com.lorretix.libs.mariadb.jdbc.HostAddress;
import com.lorretix.libs.mariadb.jdbc.plugin.AuthenticationPlugin;
import com.lorretix.libs.mariadb.jdbc.plugin.AuthenticationPluginFactory;

/**
 * Sends authentication, follow plugin protocol.
 *
 * <p>Permit to permit answer to server question to permit authentication
 *
 * <p>pam authentication require pam configuration file at server installation
 *
 * <p>/etc/pam.d/mariadb_pam Exemple file
 *
 * <pre>
 * #%PAM-1.0
 * ##auth       include      common-auth
 * auth requisite pam_succeed_if.so  uid >= 500              quiet
 * auth [success=ok default=ignore]  pam_unix.so             nullok_secure try_first_pass
 * auth   requisite         pam_deny.so
 * account  required        pam_permit.so
 * </pre>
 *
 * <p>Dialog plugin permit to allow more complex password authentication exchanges (one more steps)
 * by example password expired.
 *
 * <p>This module instance dialog/pam plugin (same)
 */
public class SendPamAuthPacketFactory implements AuthenticationPluginFactory {

  @Override
  public String type() {
    // Only the name dialog is reported. The pam use described above goes through this same type.
    return "dialog";
  }

  @Override
  public AuthenticationPlugin initialize(
      String authenticationData, byte[] partialSeed, Configuration conf, HostAddress hostAddress) {
    // Gets the connection-string data and the configuration, but not the seed or the host.
    return new SendPamAuthPacket(authenticationData, conf);
  }

  @Override
  public boolean requireSecure() {
    // The dialog/pam exchange sends the password in clear text, so it needs SSL.
    return true;
  }
}
