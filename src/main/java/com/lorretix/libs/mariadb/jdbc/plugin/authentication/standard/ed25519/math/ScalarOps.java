package com.lorretix.libs.mariadb.jdbc.plugin.authentication.standard.ed25519.math;

/**
 * Both methods return 32-byte values reduced modulo l, so a result can be fed back in as input.
 */
public interface ScalarOps {

  /**
   * Reduces an arbitrary 32-byte value s modulo a prime l
   *
   * @param s The value to reduce
   * @return x, l whereupon x is a 32-byte value representing s mod l
   */
  byte[] reduce(byte[] s);

  /**
   * Compute a*b+c, modulo a prime l
   *
   * @param a multiplier
   * @param b multiplicand
   * @param c addend
   * @return x a 32-byte value x = a*b+c mod l
   */
  byte[] multiplyAndAdd(byte[] a, byte[] b, byte[] c);
}
