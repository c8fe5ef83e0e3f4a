package cn.lanrivio.sdk.config;

/**
 * Configuration interface.
 * Marker interface for configuration objects.
 */
public interface Config{
}
