/*
 * Lifecycle contract for a named, separately switchable plugin module.
 */
package com.lorretix.module;

public interface Module {

    String getName();

    void onEnable();

    void onDisable();
}
