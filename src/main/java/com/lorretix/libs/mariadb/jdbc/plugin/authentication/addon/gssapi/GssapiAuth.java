package com.lorretix.libs.mariadb.jdbc.plugin.authentication.addon.gssapi;

import com.lorretix.libs.mariadb.jdbc.client.socket.Reader;
import com.lorretix.libs.mariadb.jdbc.client.socket.Writer;

import java.io.IOException;
import java.sql.SQLException;

/** Default interface for an AuthMode interface */
public interface GssapiAuth {

  /**
   * Run GSSAPI authentication method
   *
   * @param out output outputStream
   * @param in input inputStream
   * @param user user
   * @param password password (like krb5.conf name)
   * @throws IOException if socket error
   * @throws SQLException if error
   */
  void authenticate(Writer out, Reader in, String user, String password)
      throws IOException, SQLException;
}
