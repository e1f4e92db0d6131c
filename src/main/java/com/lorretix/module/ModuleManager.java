/*
 * Keeps the modules that configuration enables and runs their lifecycle: register enables a module
 * and records it, and disableAll tears the recorded ones down and forgets them.
 */
package com.lorretix.module;

import com.lorretix.EconomyProviderPlugin;

import java.util.ArrayList;
import java.util.List;

public class ModuleManager {

    private final EconomyProviderPlugin plugin;
    private final List<Module> modules = new ArrayList<>();

    public ModuleManager(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
    }

    public void register(Module module) {
        if (plugin.getEcoConfig().isModuleEnabled(module.getName())) {
            // onEnable runs before the add, so a module whose onEnable throws is never tracked and
            // the exception reaches the caller.
            module.onEnable();
            modules.add(module);
            plugin.getLogger().info("Module enabled: " + module.getName());
        }
    }

    public boolean isEnabled(String name) {
        return modules.stream().anyMatch(m -> m.getName().equals(name));
    }

    public void disableAll() {
        for (Module module : modules) {
            try {
                // Each failure is logged and skipped so later modules still get disabled.
                module.onDisable();
            } catch (Exception e) {
                plugin.getLogger().warning("Error disabling module " + module.getName() + ": " + e.getMessage());
            }
        }
        modules.clear();
    }
}
