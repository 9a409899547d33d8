package com.belmeno.mgpa.config;

/**
 * Holds the configuration in force.
 */
public final class ConfigHolder {
    private static final ConfigHolder instance = new ConfigHolder();

    public PowerConfig config = new PowerConfig();

    private ConfigHolder() {
    }

    public static ConfigHolder getInstance() {
        return instance;
    }
}
