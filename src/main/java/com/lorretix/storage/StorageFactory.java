/*
 * Builds the storage backend named in configuration, passing the MySQL pool settings through
 * unchanged; it only constructs the object and never calls initialize.
 */
package com.lorretix.storage;

import com.lorretix.config.EcoConfig;

import java.io.File;
import java.util.logging.Logger;

public class StorageFactory {

    public static StorageProvider create(EcoConfig config, File dataFolder, Logger logger) {
        String type = config.getStorageType();

        // Matched case-insensitively; any other value, including null, falls through to SQLite, so
        // "MySQL" picks the pooled backend while "sqlite" or a typo picks the one built on
        // dataFolder.
        if ("mysql".equalsIgnoreCase(type) || "mariadb".equalsIgnoreCase(type)) {
            logger.info("Using MySQL/MariaDB storage");
            return new MySQLStorage(
                    config.getMySQLHost(),
                    config.getMySQLPort(),
                    config.getMySQLDatabase(),
                    config.getMySQLUsername(),
                    config.getMySQLPassword(),
                    config.getMySQLPoolSize(),
                    config.getMySQLMinIdle(),
                    config.getMySQLConnectionTimeout(),
                    config.getMySQLMaxLifetime(),
                    config.getMySQLKeepaliveTime()
            );
        }

        logger.info("Using SQLite storage");
        return new SQLiteStorage(dataFolder);
    }
}
