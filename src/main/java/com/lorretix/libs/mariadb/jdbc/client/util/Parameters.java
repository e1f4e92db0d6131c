/*
 * Index-keyed store of Parameter values that can report its size and clone itself.
 */
package com.lorretix.libs.mariadb.jdbc.client.util;

public interface Parameters {

  Parameter get(int index);

  boolean containsKey(int index);

  void set(int index, Parameter param);

  int size();

  Parameters clone();
}
