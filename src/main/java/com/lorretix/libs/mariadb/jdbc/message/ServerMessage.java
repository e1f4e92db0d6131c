/*
 * Marker interface with no members; implementers share only this type.
 */
package com.lorretix.libs.mariadb.jdbc.message;

public interface ServerMessage {}
