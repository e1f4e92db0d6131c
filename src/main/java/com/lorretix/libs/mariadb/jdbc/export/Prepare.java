/*
 * Contract for a prepared statement's state: its statement id and its parameter and column
 * decoders, where the columns can be replaced, plus close and decrementUse, which both act through
 * a Client.
 */
package com.lorretix.libs.mariadb.jdbc.export;

import com.lorretix.libs.mariadb.jdbc.BasePreparedStatement;
import com.lorretix.libs.mariadb.jdbc.client.Client;
import com.lorretix.libs.mariadb.jdbc.client.ColumnDecoder;

import java.sql.SQLException;

public interface Prepare {
  void close(Client client) throws SQLException;

  void decrementUse(Client client, BasePreparedStatement ps) throws SQLException;

  int getStatementId();

  ColumnDecoder[] getParameters();

  ColumnDecoder[] getColumns();

  void setColumns(ColumnDecoder[] columnsInformation);
}
