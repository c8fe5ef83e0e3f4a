/*
 * Marker type with no members, defined solely for implementing classes.
 */
package cn.lanrivio.sdk.path;

public interface PathStyle {
}
