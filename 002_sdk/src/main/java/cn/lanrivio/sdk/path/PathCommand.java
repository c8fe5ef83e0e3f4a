/*
 * Empty marker interface with no methods; implementing types supply all behaviour.
 */
package cn.lanrivio.sdk.path;

public interface PathCommand {
}
