/*
 * Declares no methods. It serves only as a common type for implementations.
 */
package cn.lanrivio.sdk.path;

public interface PathSegment {
}
