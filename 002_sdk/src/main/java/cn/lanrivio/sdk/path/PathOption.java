/*
 * Marker interface without members. Behaviour lives in whatever implements it.
 */
package cn.lanrivio.sdk.path;

public interface PathOption {
}
