package cn.lanrivio.sdk.config;

/**
 * A configuration provider interface
 * Provides access to the configuration object
 */
public interface ConfigProvider {
    /**
     * Config declares no methods, so callers must cast the result to a concrete type.
     */
    Config getConfig();
}
